/*
 * Owns one socket.io connection and the page manager it feeds. connect builds the socket,
 * registers every handler and only then connects. Socket callbacks post each page change and
 * listener call to the handler, so pages, inRoom and the listener are used on that thread.
 * PageManager calls sendDraw and sendErase for strokes drawn or taken back locally.
 */
package com.cytato.scribble.newservice;

import android.net.Uri;
import android.os.Handler;

import com.cytato.scribble.Stroke;
import com.cytato.scribble.utils.ScribbleInteractiveListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The connection to a scribble server (socket.io): enters the class's room on every connect,
 * takes the room's strokes into the page manager and sends the strokes drawn here.
 * <p>
 * Events: "enter_room" {room, userid, role, platform}, acked with {code, strokes}; "draw" {docid,
 * page, id, color, width, points}; "erase" {docid, page, id}; "clear" {docid, page}.
 */
public class RoomService {

    /**
     * Built with this service so that shown pages can send local strokes back through sendDraw and
     * sendErase.
     */
    private final PageManager pageManager = new PageManager(this);
    private final Handler handler;
    private ScribbleInteractiveListener listener;
    private Socket socket;
    /** In the room: set by the answer to entering it, cleared when the connection drops. */
    private boolean inRoom;

    RoomService(Handler handler) {
        this.handler = handler;
    }

    PageManager getPageManager() {
        return pageManager;
    }

    public void setScribbleInteractiveListener(ScribbleInteractiveListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to the server at host (a host name, or a URL; a port in it wins over the given
     * port) and enters the room as the given user.
     */
    public void connect(String host, int port, final String roomId, final int role, final int platform, final int userId) {
        // Closes any earlier socket first, so at most one connection per service feeds the page
        // manager.
        disconnect();
        String url = host.contains("://") ? host : "http://" + host;
        // Uri reports -1 when the URL has no port, and only then is the given port appended.
        if (Uri.parse(url).getPort() < 0) {
            url = url + ":" + port;
        }
        IO.Options options = new IO.Options();
        // forceNew gives this connection its own manager instead of sharing a cached one for the
        // same URL; only the websocket transport is tried.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        final Socket s;
        try {
            s = IO.socket(url, options);
        } catch (URISyntaxException e) {
            // A malformed URL is reported as a failed connect; socket stays null, so sends are
            // dropped.
            connectStatus(false, e);
            return;
        }
        socket = s;
        s.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                connectStatus(true, null);
                // Entering again on every connect, reconnects included, puts the client back in
                // the room after a drop.
                enterRoom(s, roomId, role, platform, userId);
            }
        });
        s.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The error is passed on only when the first argument is an Exception; otherwise
                // the listener gets null.
                connectStatus(false, args.length > 0 && args[0] instanceof Exception ? (Exception) args[0] : null);
            }
        });
        s.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                connectStatus(false, null);
                // Handled on the handler thread so it is ordered with the enter answer that sets
                // inRoom; an exit is reported only if that answer was a success.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (inRoom && listener != null) listener.onExitRoomStatus(true);
                        inRoom = false;
                    }
                });
            }
        });
        s.on("draw", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JSONObject data = (JSONObject) args[0];
                final Stroke stroke = toStroke(data);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Missing docid or page read as "" and 0, which files the stroke under
                        // page key "/0".
                        pageManager.add(data.optString("docid"), data.optInt("page"), stroke);
                    }
                });
            }
        });
        s.on("erase", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JSONObject data = (JSONObject) args[0];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removes every stroke with that id; an unknown id leaves the page
                        // unchanged, though a shown page is still redrawn.
                        pageManager.remove(data.optString("docid"), data.optInt("page"), data.optString("id"));
                    }
                });
            }
        });
        s.on("clear", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JSONObject data = (JSONObject) args[0];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pageManager.clear(data.optString("docid"), data.optInt("page"));
                    }
                });
            }
        });
        s.connect();
    }

    void disconnect() {
        // Cleared right away; off below removes the disconnect handler, so closing on purpose
        // reports no exit.
        inRoom = false;
        if (socket != null) {
            // Removing all handlers before disconnecting keeps events arriving after this point
            // out of the page manager and the listener.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    void sendDraw(String docId, int pageIndex, Stroke stroke) {
        // With no socket the stroke is kept only locally, and nothing is queued for later.
        if (socket == null) return;
        try {
            JSONArray points = new JSONArray();
            for (int i = 0; i < stroke.getPointCount(); i++) {
                // Points go out flat as x, y pairs in board units, so a two-point stroke becomes
                // [x0, y0, x1, y1].
                points.put((double) stroke.getX(i)).put((double) stroke.getY(i));
            }
            socket.emit("draw", new JSONObject().put("docid", docId).put("page", pageIndex).put("id", stroke.id)
                    .put("color", stroke.color).put("width", (double) stroke.width).put("points", points));
        } catch (JSONException e) {
            // Rethrown unchecked, so a stroke that cannot be encoded fails loudly instead of being
            // skipped.
            throw new IllegalStateException(e);
        }
    }

    void sendErase(String docId, int pageIndex, String strokeId) {
        if (socket == null) return;
        try {
            socket.emit("erase", new JSONObject().put("docid", docId).put("page", pageIndex).put("id", strokeId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void enterRoom(Socket s, String roomId, int role, int platform, int userId) {
        JSONObject data;
        try {
            data = new JSONObject().put("room", roomId).put("userid", String.valueOf(userId))
                    .put("role", role).put("platform", platform);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.emit("enter_room", data, new Ack() {
            @Override
            public void call(Object... args) {
                // A missing or non-object answer becomes an empty object, which reads as code -1
                // and so as a failed entry.
                final JSONObject answer = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean entered = answer.optInt("code", -1) == 0;
                        inRoom = entered;
                        if (entered) {
                            // Pages are emptied only after a successful entry, so a failed one
                            // leaves what was shown; the answer's strokes then refill them.
                            pageManager.clearAll();
                            JSONArray strokes = answer.optJSONArray("strokes");
                            for (int i = 0; strokes != null && i < strokes.length(); i++) {
                                JSONObject stroke = strokes.optJSONObject(i);
                                // Each stroke carries its own docid and page, so one answer can
                                // fill pages of several documents.
                                pageManager.add(stroke.optString("docid"), stroke.optInt("page"), toStroke(stroke));
                            }
                        }
                        if (listener != null) listener.onEnterRoomStatus(entered);
                    }
                });
            }
        });
    }

    private void connectStatus(final boolean connected, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConnectStatus(connected, e);
            }
        });
    }

    private static Stroke toStroke(JSONObject data) {
        // A missing id gives null, which makes Stroke generate a random one; a missing width gives
        // 5.
        Stroke stroke = new Stroke(data.optString("id", null), data.optString("color"), (float) data.optDouble("width", 5));
        JSONArray points = data.optJSONArray("points");
        // Points are read in pairs, and an odd trailing value is ignored, so [1, 2, 3] gives the
        // single point (1, 2).
        for (int i = 0; points != null && i + 1 < points.length(); i += 2) {
            stroke.addPoint((float) points.optDouble(i), (float) points.optDouble(i + 1));
        }
        return stroke;
    }
}
