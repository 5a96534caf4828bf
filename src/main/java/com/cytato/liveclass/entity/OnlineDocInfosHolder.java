package com.cytato.liveclass.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The documents open in the class, by id: their type and the page and step they are on. Types 4
 * (web page) and 5 (web PPT) show in the webview, 7 is video and 8 audio.
 */
public class OnlineDocInfosHolder {
    private static final int TYPE_WEB = 4;
    private static final int TYPE_WEB_PPT = 5;

    private Map<String, DocState> docs = new LinkedHashMap<>();

    public OnlineDocInfosHolder() {
    }

    public static boolean isDocOpenedWithWebview(int docType) {
        return docType == TYPE_WEB || docType == TYPE_WEB_PPT;
    }

    public static boolean isDocOpenedWithWebviewExcludeWebPPT(int docType) {
        return docType == TYPE_WEB;
    }

    public void addToLocalDocInfo(OnlineDocCmdOpen openCmd) {
        DocState state = new DocState();
        state.docType = openCmd.getCommand().getDocType();
        docs.put(openCmd.getCommand().getDocID(), state);
    }

    /**
     * The type of an open document, or -1 for an unknown id.
     */
    public int getDocType(String docId) {
        DocState state = docs.get(docId);
        return state == null ? -1 : state.docType;
    }

    public void updateLocalDocInfo(String docId, int pageIndex, int stepIndex) {
        DocState state = docs.get(docId);
        if (state != null) {
            state.pageIndex = pageIndex;
            state.stepIndex = stepIndex;
        }
    }

    public void removeLocalDocInfo(int docType, String docId) {
        DocState state = docs.get(docId);
        if (state != null && state.docType == docType) {
            docs.remove(docId);
        }
    }

    /**
     * The id of the open document of this type (the latest opened), or "" when there is none.
     */
    public String getOpendDocID(int docType) {
        String id = "";
        for (Map.Entry<String, DocState> entry : docs.entrySet()) {
            if (entry.getValue().docType == docType) {
                id = entry.getKey();
            }
        }
        return id;
    }

    private static class DocState {
        int docType;
        int pageIndex;
        int stepIndex;
    }
}
