package com.cytato.livecore.entity;

/**
 * The "gotoDocPage" command of an "onlineDoc" message; pageIndex counts from 1.
 */
public class GotoDocPageCmd {
    private String docID;
    private int pageIndex;
    private int stepIndex;

    public String getDocID() {
        return docID;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getStepIndex() {
        return stepIndex;
    }
}
