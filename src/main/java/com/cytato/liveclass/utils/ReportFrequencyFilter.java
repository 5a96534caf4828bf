package com.cytato.liveclass.utils;

/**
 * Lets at most MAX_COUNT reports through per minute; the rest are dropped until the next minute.
 */
public class ReportFrequencyFilter {
    private static final int MAX_COUNT = 20;
    private static final long WINDOW = 60 * 1000;
    private long windowStart;
    private int count;

    public void init() {
        windowStart = System.currentTimeMillis();
        count = 0;
    }

    public void uninit() {
        count = 0;
    }

    public boolean isPassCheck() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= WINDOW) {
            windowStart = now;
            count = 0;
        }
        if (count >= MAX_COUNT) {
            return false;
        }
        count++;
        return true;
    }
}
