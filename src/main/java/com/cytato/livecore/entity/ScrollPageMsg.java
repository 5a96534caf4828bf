package com.cytato.livecore.entity;

/**
 * The "scrollPage" command: rate is the scroll position as a share of the content height.
 */
public class ScrollPageMsg {
    private int pageIndex;
    private double rate;

    public int getPageIndex() {
        return pageIndex;
    }

    public double getRate() {
        return rate;
    }
}
