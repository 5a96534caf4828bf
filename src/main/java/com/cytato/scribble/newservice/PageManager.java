package com.cytato.scribble.newservice;

import com.cytato.scribble.ScribbleView;
import com.cytato.scribble.Stroke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The strokes of every page of the class's documents, and which page the whiteboard shows. Used on
 * the UI thread only.
 */
public class PageManager {

    private final Map<String, List<Stroke>> pages = new HashMap<>();
    private final RoomService roomService;
    private ScribbleView view;
    private String docId = "0";
    private int pageIndex = 1;

    PageManager(RoomService roomService) {
        this.roomService = roomService;
    }

    /**
     * Shows a page of a document (pages count from 1) on the whiteboard opened with openDoc.
     */
    public void showPage(String docId, int pageIndex) {
        this.docId = docId;
        this.pageIndex = pageIndex;
        if (view != null) {
            view.setPage(new ShownPage(docId, pageIndex));
        }
    }

    /** A document opens on its first page. */
    void openDoc(ScribbleView view, String docId) {
        this.view = view;
        showPage(docId, 1);
    }

    void add(String docId, int pageIndex, Stroke stroke) {
        strokes(docId, pageIndex).add(stroke);
        redraw(docId, pageIndex);
    }

    void remove(String docId, int pageIndex, String strokeId) {
        Iterator<Stroke> it = strokes(docId, pageIndex).iterator();
        while (it.hasNext()) {
            if (it.next().id.equals(strokeId)) it.remove();
        }
        redraw(docId, pageIndex);
    }

    void clear(String docId, int pageIndex) {
        strokes(docId, pageIndex).clear();
        redraw(docId, pageIndex);
    }

    /** Forgets every page (the room's strokes are sent again on entering it). */
    void clearAll() {
        for (List<Stroke> strokes : pages.values()) {
            strokes.clear();
        }
        if (view != null) view.drawAction();
    }

    private List<Stroke> strokes(String docId, int pageIndex) {
        String key = docId + "/" + pageIndex;
        List<Stroke> strokes = pages.get(key);
        if (strokes == null) {
            strokes = new ArrayList<>();
            pages.put(key, strokes);
        }
        return strokes;
    }

    private void redraw(String docId, int pageIndex) {
        if (view != null && docId.equals(this.docId) && pageIndex == this.pageIndex) {
            view.drawAction();
        }
    }

    /** A page on show: strokes drawn on it or taken back there go to the room as well. */
    private class ShownPage implements ScribbleView.Page {
        private final String docId;
        private final int pageIndex;

        ShownPage(String docId, int pageIndex) {
            this.docId = docId;
            this.pageIndex = pageIndex;
        }

        @Override
        public List<Stroke> getStrokes() {
            return strokes(docId, pageIndex);
        }

        @Override
        public void add(Stroke stroke) {
            strokes(docId, pageIndex).add(stroke);
            roomService.sendDraw(docId, pageIndex, stroke);
        }

        @Override
        public void remove(Stroke stroke) {
            strokes(docId, pageIndex).remove(stroke);
            roomService.sendErase(docId, pageIndex, stroke.id);
        }
    }
}
