// Stand-in for the class platform's servers (can't be had here): the socket.io message channel
// (namespace "/control") with rooms and members, message relay, history and missed-message cache;
// a class counts as held once its teacher joined its room or started it, and as live until it is
// ended or left empty.
package platform.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class Channel {

    static final String NAMESPACE = "/control";

    /** One connection's session: who it authenticated as, and the room it joined. */
    private static class Member {
        SocketIOClient client;
        String userid;
        String room;
        String instid;
        String username;
        String role;
        boolean joined;
    }

    private static class Room {
        final String id;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** Every relayed stream message in order: the event as sent plus "from", "targetid", "save". */
        final List<Map<String, Object>> log = new ArrayList<>();
        /** userid -> unixtime the member went offline or left. */
        final Map<String, Long> gone = new HashMap<>();
        /** When its teacher first joined or the class was started (0: not held), and when it was ended (0: not ended). */
        long began;
        long ended;

        Room(String id) {
            this.id = id;
        }
    }

    private final Journal journal;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<SocketIOClient, Member> sessions = new HashMap<>();
    private SocketIOServer server;
    private ScheduledExecutorService counter;

    Channel(Journal journal) {
        this.journal = journal;
    }

    void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        SocketIONamespace ns = server.addNamespace(NAMESPACE);
        ns.addDisconnectListener(this::onDisconnect);
        ns.addEventListener("authenticate", Map.class, listener(this::authenticate));
        ns.addEventListener("join_room", Map.class, listener(this::joinRoom));
        ns.addEventListener("leave_room", Map.class, listener(this::leaveRoom));
        ns.addEventListener("stream", Map.class, listener((c, d, a) -> relay(c, d, a, "stream")));
        ns.addEventListener("netstate", Map.class, listener((c, d, a) -> relay(c, d, a, "netstate")));
        ns.addEventListener("history_message", Map.class, listener(this::history));
        ns.addEventListener("cache_message", Map.class, listener(this::cache));
        server.start();
        counter = Executors.newSingleThreadScheduledExecutor();
        counter.scheduleAtFixedRate(this::pushOnlineCounts, 20, 20, TimeUnit.SECONDS);
    }

    void stop() {
        if (counter != null) counter.shutdownNow();
        if (server != null) server.stop();
        server = null;
    }

    private interface Handler {
        void on(SocketIOClient client, Map<String, Object> data, AckRequest ack);
    }

    @SuppressWarnings("unchecked")
    private DataListener<Map> listener(final Handler handler) {
        return (client, data, ack) -> {
            synchronized (Channel.this) {
                handler.on(client, data == null ? new HashMap<String, Object>() : (Map<String, Object>) data, ack);
            }
        };
    }

    private static String str(Map<String, Object> data, String key) {
        Object v = data.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** A token or a user code, the room and the user id are needed to get in. */
    private void authenticate(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String userid = str(data, "userid");
        String room = str(data, "room");
        boolean credential = !str(data, "token").isEmpty() || !str(data, "code").isEmpty();
        if (userid.isEmpty() || room.isEmpty() || !credential) {
            client.sendEvent("unauthenticated", map("message", "token or code, room and userid are required"));
            return;
        }
        Member m = sessions.get(client);
        if (m == null) {
            m = new Member();
            m.client = client;
            sessions.put(client, m);
        }
        m.userid = userid;
        m.room = room;
        m.instid = str(data, "instid");
        client.sendEvent("authenticated", map("userid", userid, "room", room));
    }

    private void joinRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Member m = sessions.get(client);
        if (m == null || !m.room.equals(str(data, "room")) || !m.userid.equals(str(data, "userid"))) {
            ack.sendAckData(map("code", 401, "msg", "not authenticated for this room and user"));
            return;
        }
        Room room = room(m.room);
        Member old = room.members.get(m.userid);
        if (old != null && old != m) {
            // The same user logged in again elsewhere: the older connection is put out of the room.
            old.joined = false;
            old.client.sendEvent("force_exit", map("userid", old.userid, "reason", "logged in elsewhere"));
        }
        m.username = str(data, "username");
        m.role = str(data, "role");
        m.joined = true;
        if ("teacher".equals(m.role) && room.began == 0) room.began = System.currentTimeMillis();
        boolean already = old != null;
        room.members.put(m.userid, m);
        ack.sendAckData(map("code", 0, "data", map("unixtime", System.currentTimeMillis(),
                "onlinecounts", room.members.size())));
        if (!already) {
            tellOthers(room, m, "join_room", map("userid", m.userid, "username", m.username, "role", m.role,
                    "onlinecounts", room.members.size()));
        }
    }

    private void leaveRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Member m = sessions.get(client);
        if (m == null || !m.joined) {
            ack.sendAckData(map("code", 1, "msg", "not in a room"));
            return;
        }
        removeMember(m, "leave_room");
        ack.sendAckData(map("code", 0));
    }

    private void onDisconnect(SocketIOClient client) {
        synchronized (this) {
            Member m = sessions.remove(client);
            if (m != null && m.joined) removeMember(m, "offline");
        }
    }

    private void removeMember(Member m, String event) {
        Room room = rooms.get(m.room);
        m.joined = false;
        if (room == null || room.members.get(m.userid) != m) return;
        room.members.remove(m.userid);
        room.gone.put(m.userid, System.currentTimeMillis());
        tellOthers(room, m, event, map("userid", m.userid, "onlinecounts", room.members.size()));
    }

    /**
     * stream and netstate: relayed to the target user, or to every other member when targetid is
     * empty. Stream messages are kept for history (save "1") and for the cache of missed messages.
     */
    private void relay(SocketIOClient client, Map<String, Object> data, AckRequest ack, String event) {
        Member m = sessions.get(client);
        if (m == null || !m.joined) {
            ack.sendAckData(map("code", 1, "msg", "not in a room"));
            return;
        }
        Room room = rooms.get(m.room);
        long now = System.currentTimeMillis();
        String targetid = str(data, "targetid");
        Map<String, Object> out = map("uuid", str(data, "uuid"), "index", data.get("index"),
                "mtype", str(data, "mtype"), "unixtime", now, "message", str(data, "message"),
                "cache", 0, "userid", m.userid);
        for (Member to : room.members.values()) {
            if (to != m && (targetid.isEmpty() || targetid.equals(to.userid))) to.client.sendEvent(event, out);
        }
        if ("stream".equals(event)) {
            Map<String, Object> kept = new LinkedHashMap<>(out);
            kept.put("from", m.userid);
            kept.put("targetid", targetid);
            kept.put("save", str(data, "save"));
            room.log.add(kept);
            if ("class".equals(str(data, "mtype"))) classCommand(room, str(data, "message"));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("room", room.id);
        fields.put("from", m.userid);
        fields.put("targetid", targetid);
        fields.put("mtype", str(data, "mtype"));
        fields.put("uuid", str(data, "uuid"));
        fields.put("message", str(data, "message"));
        journal.add(event, NAMESPACE, fields, null);
        ack.sendAckData(map("code", 0, "uuid", str(data, "uuid"), "unixtime", now));
    }

    /** A "class" message {roomId, cmdtype: start|end} starts or ends the class. */
    private void classCommand(Room room, String message) {
        String cmdtype = "";
        try {
            JsonElement cmd = JsonParser.parseString(message).getAsJsonObject().get("cmdtype");
            if (cmd != null) cmdtype = cmd.getAsString();
        } catch (RuntimeException e) {
            return;
        }
        if ("end".equals(cmdtype)) {
            room.ended = System.currentTimeMillis();
        } else if ("start".equals(cmdtype)) {
            if (room.began == 0 || room.ended != 0) room.began = System.currentTimeMillis();
            room.ended = 0;
        }
    }

    private static boolean visibleTo(Map<String, Object> kept, String userid) {
        String target = (String) kept.get("targetid");
        return !userid.equals(kept.get("from")) && (target.isEmpty() || target.equals(userid));
    }

    private static Map<String, Object> event(Map<String, Object> kept, int cache) {
        Map<String, Object> e = new LinkedHashMap<>(kept);
        e.remove("from");
        e.remove("targetid");
        e.remove("save");
        e.put("cache", cache);
        return e;
    }

    private void history(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Member m = sessions.get(client);
        List<Object> list = new ArrayList<>();
        if (m != null && m.joined) {
            for (Map<String, Object> kept : rooms.get(m.room).log) {
                if ("1".equals(kept.get("save")) && visibleTo(kept, m.userid)) list.add(event(kept, 0));
            }
        }
        ack.sendAckData(map("code", 0, "data", map("history_list", list)));
    }

    /**
     * Sends, as stream events with cache 1, the messages for this member after the given uuid (or,
     * when the uuid is unknown, since the member went away), then acks.
     */
    private void cache(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Member m = sessions.get(client);
        int count = 0;
        if (m != null && m.joined) {
            Room room = rooms.get(m.room);
            String uuid = str(data, "uuid");
            int from = -1;
            for (int i = 0; i < room.log.size() && !uuid.isEmpty(); i++) {
                if (uuid.equals(room.log.get(i).get("uuid"))) from = i + 1;
            }
            Long gone = room.gone.get(m.userid);
            for (int i = Math.max(from, 0); i < room.log.size(); i++) {
                Map<String, Object> kept = room.log.get(i);
                boolean missed = from >= 0 || (gone != null && (Long) kept.get("unixtime") >= gone);
                if (missed && visibleTo(kept, m.userid)) {
                    client.sendEvent("stream", event(kept, 1));
                    count++;
                }
            }
        }
        ack.sendAckData(map("code", 0, "count", count));
    }

    private void tellOthers(Room room, Member self, String event, Map<String, Object> data) {
        for (Member to : room.members.values()) {
            if (to != self) to.client.sendEvent(event, data);
        }
    }

    private synchronized void pushOnlineCounts() {
        for (Room room : rooms.values()) {
            Map<String, Object> data = map("onlinecounts", String.valueOf(room.members.size()));
            for (Member to : room.members.values()) to.client.sendEvent("online_counts", data);
        }
    }

    private Room room(String id) {
        Room room = rooms.get(id);
        if (room == null) {
            room = new Room(id);
            rooms.put(id, room);
        }
        return room;
    }

    /** Puts a user out of a room: the user's connection gets force_exit and the room is told. */
    synchronized boolean forceExit(String roomId, String userid) {
        Room room = rooms.get(roomId);
        Member m = room == null ? null : room.members.get(userid);
        if (m == null) return false;
        m.client.sendEvent("force_exit", map("userid", userid, "reason", "put out by the platform"));
        removeMember(m, "leave_room");
        return true;
    }

    synchronized List<String> members(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.members.keySet());
    }

    /**
     * How long a class held on the channel ran, in ms: from its start to its end or, not ended, to when
     * its last member left; -1 when it was not held.
     */
    synchronized long held(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null || room.began == 0) return -1;
        long end = room.ended;
        if (end == 0) {
            for (long t : room.gone.values()) end = Math.max(end, t);
        }
        return Math.max(end - room.began, 0);
    }

    /** Held and not over: the class was not ended and someone is still in it. */
    synchronized boolean live(String roomId) {
        Room room = rooms.get(roomId);
        return room != null && room.began != 0 && room.ended == 0 && !room.members.isEmpty();
    }

    synchronized List<String> heldRooms() {
        List<String> held = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.began != 0) held.add(room.id);
        }
        return held;
    }
}
