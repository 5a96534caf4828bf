package com.cytato.livecore.entity;

/**
 * The "openDoc" command of an "onlineDoc" message. docType 4 and 5 are web documents, 7 video, 8
 * audio.
 */
public class DocCmd {
    private String docID;
    private int docType;
    private String docUrl;

    public String getDocID() {
        return docID;
    }

    public int getDocType() {
        return docType;
    }

    public String getDocUrl() {
        return docUrl;
    }
}
