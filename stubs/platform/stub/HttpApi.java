// Stand-in for the class platform's servers (can't be had here): the HTTP APIs of liveclass and
// livecore (configs, channel address, replay state and recordings, log upload, quiz results,
// comments, report beacons), the stream relay and the pages the WebViews load. Paths: README.md,
// "The class platform's servers (`stubs/platform/stub`)".
package platform.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class HttpApi implements HttpHandler {

    private static final byte[] PIXEL_GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    private final Gson gson = new Gson();
    private final Journal journal;
    private final Channel channel;
    private final Relay relay;
    private final int channelPort;
    /** host:port of the scribble server stand-in. */
    private final String scribbleAddress;
    /** Classes recorded outside the channel (see PlatformServer.addRecording) -> their length in seconds. */
    private final Map<String, Integer> recorded = new HashMap<>();
    /** class id -> the room config's lightLevel, "true" when not set (see PlatformServer.setLightLevel). */
    private final Map<String, String> lightLevels = new ConcurrentHashMap<>();
    /** "classId/userId" -> awards given. */
    private final Map<String, Integer> awards = new HashMap<>();

    HttpApi(Journal journal, Channel channel, Relay relay, int channelPort, String scribbleAddress) {
        this.journal = journal;
        this.channel = channel;
        this.relay = relay;
        this.channelPort = channelPort;
        this.scribbleAddress = scribbleAddress;
    }

    synchronized void addRecording(String classId, int seconds) {
        recorded.put(classId, seconds);
    }

    void setLightLevel(String classId, String value) {
        lightLevels.put(classId, value);
    }

    synchronized void award(String classId, String userId) {
        String key = classId + "/" + userId;
        Integer n = awards.get(key);
        awards.put(key, n == null ? 1 : n + 1);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/rtc/")) {
                relay.handle(ex, path.substring("/rtc/".length()));
                return;
            }
            if (path.startsWith("/live/") && path.endsWith(".flv") && "GET".equals(ex.getRequestMethod())) {
                relay.handle(ex, path.substring("/live/".length(), path.length() - ".flv".length()));
                return;
            }
            Map<String, String> fields = form(ex.getRequestURI().getRawQuery());
            byte[] file = readBody(ex, fields);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            route(ex, path, fields, file, base);
        } catch (RuntimeException e) {
            json(ex, 500, map("status", 0, "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> f, byte[] file, String base) throws IOException {
        if (path.endsWith(".gif")) {
            journal.add(Journal.BEACON, path, f, null);
            send(ex, 200, "image/gif", PIXEL_GIF);
            return;
        }
        if (path.startsWith("/vod/") && path.endsWith(".mp4")) {
            journal.add(Journal.RECORDING, path, Collections.singletonMap("base", base), null);
            recording(ex, path);
            return;
        }
        String page = Pages.page(path, f, base);
        if (page != null) {
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (path) {
            case "/config/room":
            case "/business/service/ini/class":
                roomConfig(ex, f, base);
                break;
            case "/chat/address":
            case "/channel/address":
                if (first(f, "l").isEmpty()) {
                    json(ex, 200, map("status", 0, "message", "l (class id) is required"));
                } else {
                    json(ex, 200, map("status", 1, "data", "http://127.0.0.1:" + channelPort, "message", "ok"));
                }
                break;
            case "/user/config":
                if (first(f, "user_id").isEmpty() || first(f, "app_id").isEmpty()) {
                    json(ex, 200, map("status", 0, "message", "app_id and user_id are required"));
                } else {
                    json(ex, 200, map("status", 1, "data", map("businessServerUrl", base + "/business",
                            "user_id", f.get("user_id"), "app_id", f.get("app_id"))));
                }
                break;
            case "/award":
                awardAnswer(ex, f);
                break;
            case "/replay/state":
                replayState(ex, f);
                break;
            case "/replay/allow":
                json(ex, 200, map("status", recordingOf(first(f, "lesson_id")) != null ? "1" : "0"));
                break;
            case "/log/uploadinfo":
                journal.add(Journal.LOG_INFO, path, f, null);
                json(ex, 200, map("status", 1, "sign", first(f, "uid").isEmpty() ? "0" : "1",
                        "upload", base + "/log"));
                break;
            case "/log/upload":
                upload(ex, path, f, file);
                break;
            case "/question/result":
                posted(ex, Journal.QUIZ, path, f, "cid", "uid", "tid", "option");
                break;
            case "/comment/submit":
                posted(ex, Journal.COMMENT, path, f, "class_id", "user_id", "token", "rating");
                break;
            default:
                json(ex, 404, map("status", 0, "message", "no such address: " + path));
        }
    }

    /** Records a post when every required field is there; answers status "1", else "0". */
    private void posted(HttpExchange ex, String kind, String path, Map<String, String> f, String... required)
            throws IOException {
        for (String key : required) {
            if (first(f, key).isEmpty()) {
                json(ex, 200, map("status", "0", "message", key + " is required"));
                return;
            }
        }
        journal.add(kind, path, f, null);
        json(ex, 200, map("status", "1", "message", "ok"));
    }

    private void upload(HttpExchange ex, String path, Map<String, String> f, byte[] file) throws IOException {
        if (file == null) {
            json(ex, 200, map("status", "0", "message", "no file part"));
            return;
        }
        String md5 = md5(file);
        journal.add(Journal.UPLOAD, path, f, file);
        if (md5.equalsIgnoreCase(first(f, "md5"))) {
            json(ex, 200, map("status", "1", "message", "ok", "size", file.length));
        } else {
            json(ex, 200, map("status", "0", "message", "md5 mismatch: got " + md5));
        }
    }

    /** The room-level config, built from the request: pages, replay host and pull lines point back here. */
    private void roomConfig(HttpExchange ex, Map<String, String> f, String base) throws IOException {
        String lesson = first(f, "lesson_id", "room_id", "l", "class_id");
        if (lesson.isEmpty()) {
            json(ex, 200, map("status", 0, "message", "lesson_id or room_id is required"));
            return;
        }
        String other = base.replace("127.0.0.1", "localhost");
        List<Object> lines = new ArrayList<>();
        lines.add(map("url", base + "/live/{sid}.flv", "name", "line 1", "type", "flv", "weight", 100,
                "supplier", 1, "lineid", 0));
        lines.add(map("url", other + "/live/{sid}.flv", "name", "line 2", "type", "flv", "weight", 50,
                "supplier", 2, "lineid", 1));
        // The call (lianmai) service's app id and sign key for this class, made from its lesson id.
        String callSign = md5(("call " + lesson).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> data = map(
                "imPageUrl", base + "/page/chat",
                "onlinetestUrl", base + "/question/answer",
                "replayServerUrl", base,
                "vodUrls", base + ";" + other,
                "new_pull_list", lines,
                "scribbleServerUrl", scribbleAddress,
                "newScribbleServerUrl", scribbleAddress,
                "streamService", "rtc",
                // the stand-in media service's account (any app id and key open its channels)
                "streamSdkAppId", "1",
                "streamSdkSignKey", "c3RhbmQtaW4=",
                "streamSdkBusinessType", 0,
                "encodedResolution", "640*360",
                "previewResolution", "640*480",
                "captureBitrate", "600",
                "captureFps", "15",
                "innerInstId", first(f, "app_id", "institution_id", "i"),
                "lightLevel", lightLevels.getOrDefault(lesson, "true"),
                "lianMaiStreamService", "zego",
                "lianMaiStreamSdkAppId", String.valueOf(Long.parseLong(callSign.substring(0, 7), 16) + 1),
                "lianMaiStreamSdkSignKey", java.util.Base64.getEncoder().encodeToString(callSign.getBytes(StandardCharsets.US_ASCII)),
                "lianMaiConnectingTime", 3,
                "lianMaiHandupKeepTime", 60,
                "lianMaiPromptTime", 10);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        json(ex, 200, map("status", 1, "time", time, "data", data));
    }

    private synchronized void awardAnswer(HttpExchange ex, Map<String, String> f) throws IOException {
        String classId = first(f, "class_id", "classId", "lesson_id");
        String userId = first(f, "user_id", "userId");
        Integer n = awards.get(classId + "/" + userId);
        json(ex, 200, map("status", 1, "data", map("class_id", classId, "user_id", userId, "count", n == null ? 0 : n)));
    }

    /** The known class a lesson id belongs to (the longest known id it starts with), or null. */
    private synchronized String recordingOf(String lessonId) {
        Set<String> known = new HashSet<>(recorded.keySet());
        known.addAll(channel.heldRooms());
        String best = null;
        for (String c : known) {
            if (!c.isEmpty() && lessonId.startsWith(c) && (best == null || c.length() > best.length())) best = c;
        }
        return best;
    }

    /** The recording's length in ms once it is ready (a class held on the channel: once it is not live), else -1. */
    private synchronized long ready(String classId) {
        Integer seconds = recorded.get(classId);
        if (seconds != null) return seconds * 1000L;
        return channel.live(classId) ? -1 : channel.held(classId);
    }

    /** Not ready while the class is still live; a class it doesn't know has no recording. */
    private void replayState(HttpExchange ex, Map<String, String> f) throws IOException {
        String classId = recordingOf(first(f, "lesson_id"));
        if (classId == null) {
            json(ex, 200, map("status", "0", "message", "no recording for lesson " + first(f, "lesson_id")));
        } else if (ready(classId) < 0) {
            json(ex, 200, map("status", "1", "data", map("status", "0", "lesson_id", classId, "play_url", "")));
        } else {
            json(ex, 200, map("status", "1", "data", map("status", "1", "lesson_id", classId,
                    "play_url", "vod/record/" + classId)));
        }
    }

    /** /vod/record/<class>.mp4 or /vod/zby/<inst>_<class>_<teacher>[_7].mp4 */
    private void recording(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".mp4".length());
        String classId = name;
        if (path.startsWith("/vod/zby/")) {
            String[] parts = name.split("_");
            classId = parts.length > 1 ? parts[1] : "";
        }
        long length = classId.isEmpty() || !classId.equals(recordingOf(classId)) ? -1 : ready(classId);
        if (length < 0) {
            send(ex, 404, "text/plain", ("no recording for " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // An MP4 'ftyp' box, a 'moov' box whose movie header ('mvhd', version 0) gives the length
        // (the class's, in ms at time scale 1000), and a 'free' box naming the class.
        byte[] text = ("recording of class " + classId).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file holds only 'ftyp', 'moov' and 'free' boxes, with no 'trak' or 'mdat' box, so
        // unlike a playable MP4 it carries no audio or video samples, only a movie length a reader
        // can parse.
        box(out, "ftyp", new byte[]{'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        // Of the 100-byte version 0 'mvhd' payload, only the time scale (offset 12) and the
        // duration (offset 16) are set. Rate, volume, matrix and next track ID stay zero, where
        // MP4 writers normally store 1.0, 1.0, the identity matrix and a track number.
        byte[] header = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, (int) length).array();
        box(mvhd, "mvhd", header);
        box(out, "moov", mvhd.toByteArray());
        box(out, "free", text);
        send(ex, 200, "video/mp4", out.toByteArray());
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] payload) {
        int size = 8 + payload.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(payload, 0, payload.length);
    }

    // ---- request parsing ----

    /** Reads the body into fields (form, multipart or a flat JSON object); returns a multipart file part. */
    private static byte[] readBody(HttpExchange ex, Map<String, String> fields) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("multipart/")) {
            return multipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), fields);
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.contains("json") || text.trim().startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    fields.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
                return null;
            } catch (RuntimeException e) {
                // not JSON after all: read as a form
            }
        }
        fields.putAll(form(text));
        return null;
    }

    private static byte[] multipart(byte[] body, String boundary, Map<String, String> fields) {
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            if (name == null) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(headers, "filename") != null) {
                file = bytes;
                fields.put(name, attribute(headers, "filename"));
            } else {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String attribute(String headers, String key) {
        String needle = "; " + key + "=\"";
        int at = headers.indexOf(needle);
        if (at < 0) return null;
        int start = at + needle.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The first of the keys that has a non-empty value, or "". */
    private static String first(Map<String, String> f, String... keys) {
        for (String key : keys) {
            String v = f.get(key);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- answers ----

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
