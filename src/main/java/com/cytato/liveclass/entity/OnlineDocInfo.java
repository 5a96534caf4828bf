/*
 * Holds the document state of the doc page.
 */
package com.cytato.liveclass.entity;

/**
 * The document open in the doc page, and the page and step it is on.
 */
public class OnlineDocInfo {
    /**
     * The id and URL start as "" rather than null, so string calls on a new instance are safe to
     * make; the page and step start at 0.
     */
    private String docId = "";
    private String docUrl = "";
    private int pageIndex;
    private int stepIndex;

    public OnlineDocInfo() {
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }
}
