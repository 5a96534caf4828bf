package com.cytato.livecore.entity;

/**
 * The "removeDoc" command of an "onlineDoc" message.
 */
public class OnlineDocCmdClose {
    private String docID;

    public String getDocID() {
        return docID;
    }
}
