package com.cytato.weiduan.player;

/**
 * One line (CDN address) of a live stream.
 */
public class LineInfo {
    private String url;
    private String lineId;
    private String supplier;

    public LineInfo(String url, String lineId, String supplier) {
        this.url = url;
        this.lineId = lineId;
        this.supplier = supplier;
    }

    public String getUrl() {
        return url;
    }
}
