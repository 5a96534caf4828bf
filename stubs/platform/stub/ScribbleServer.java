// Stand-in for the class platform's whiteboard (scribble) server (can't be had here): a socket.io
// server on a loopback port. A client enters a class's room ("enter_room" {room, userid, role,
// platform}, acked {code, strokes}: the room's strokes so far); then the strokes its members draw
// ("draw" {docid, page, id, color, width, points}), take back ("erase" {docid, page, id}) or wipe
// ("clear" {docid, page}) are kept for the room and passed on to its other members. A teacher is
// any client entering the same room. PlatformServer starts one alongside and gives out its address
// as the scribble server address; it also runs on its own (main).
package platform.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScribbleServer {

    private final Map<String, List<Map<String, Object>>> rooms = new HashMap<>();
    private final Map<SocketIOClient, String> entered = new HashMap<>();
    private SocketIOServer server;
    private int port;

    /** Starts on a free loopback port. */
    public ScribbleServer start() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addDisconnectListener(client -> {
            synchronized (ScribbleServer.this) {
                entered.remove(client);
            }
        });
        server.addEventListener("enter_room", Map.class, listener(this::enterRoom));
        server.addEventListener("draw", Map.class, listener((c, d, a) -> change(c, d, "draw")));
        server.addEventListener("erase", Map.class, listener((c, d, a) -> change(c, d, "erase")));
        server.addEventListener("clear", Map.class, listener((c, d, a) -> change(c, d, "clear")));
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** host:port, the scribble server address the room config gives out. */
    public String getAddress() {
        return "127.0.0.1:" + port;
    }

    /** The strokes kept for a room, oldest first. */
    public synchronized List<Map<String, Object>> strokes(String room) {
        List<Map<String, Object>> kept = rooms.get(room);
        return kept == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(kept);
    }

    private interface Handler {
        void on(SocketIOClient client, Map<String, Object> data, AckRequest ack);
    }

    @SuppressWarnings("unchecked")
    private DataListener<Map> listener(final Handler handler) {
        return (client, data, ack) -> {
            synchronized (ScribbleServer.this) {
                handler.on(client, data == null ? new HashMap<String, Object>() : (Map<String, Object>) data, ack);
            }
        };
    }

    private static String str(Map<String, Object> data, String key) {
        Object v = data.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private void enterRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String room = str(data, "room");
        if (room.isEmpty() || str(data, "userid").isEmpty()) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", 1);
            answer.put("msg", "room and userid are required");
            ack.sendAckData(answer);
            return;
        }
        String old = entered.put(client, room);
        if (old != null) client.leaveRoom(old);
        client.joinRoom(room);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("strokes", strokes(room));
        ack.sendAckData(answer);
    }

    /** Keeps the change for the room and passes it on to the room's other members. */
    private void change(SocketIOClient client, Map<String, Object> data, String event) {
        String room = entered.get(client);
        if (room == null) return;
        List<Map<String, Object>> kept = rooms.get(room);
        if (kept == null) {
            kept = new ArrayList<>();
            rooms.put(room, kept);
        }
        String docid = str(data, "docid");
        String page = str(data, "page");
        if ("draw".equals(event)) {
            kept.add(data);
        } else {
            for (Iterator<Map<String, Object>> it = kept.iterator(); it.hasNext(); ) {
                Map<String, Object> stroke = it.next();
                if (docid.equals(str(stroke, "docid")) && page.equals(str(stroke, "page"))
                        && ("clear".equals(event) || str(data, "id").equals(str(stroke, "id")))) {
                    it.remove();
                }
            }
        }
        server.getRoomOperations(room).sendEvent(event, client, data);
    }

    public static void main(String[] args) throws Exception {
        final ScribbleServer server = new ScribbleServer().start();
        System.out.println("scribble server stand-in: " + server.getAddress() + "; Ctrl-C stops it");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
