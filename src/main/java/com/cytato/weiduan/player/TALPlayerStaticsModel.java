/*
 * Accumulates the buffering count and total milliseconds for the line being played; the player
 * resets it at each line start and hands the same object to the listener after each counted stall.
 */
package com.cytato.weiduan.player;

/**
 * Buffering figures of one line since play: how often and how long (ms) it buffered.
 */
public class TALPlayerStaticsModel {
    private String userId;
    private String projectId;
    private String url;
    private int bufferCount;
    private long bufferTime;

    TALPlayerStaticsModel(String userId, String projectId) {
        this.userId = userId;
        this.projectId = projectId;
    }

    void reset(String url) {
        this.url = url;
        bufferCount = 0;
        bufferTime = 0;
    }

    /**
     * Example: stalls of 300 and 1200 ms give count 2 and time 1500.
     */
    void addBuffer(long time) {
        bufferCount++;
        bufferTime += time;
    }

    public String getUserId() {
        return userId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUrl() {
        return url;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public long getBufferTime() {
        return bufferTime;
    }
}
