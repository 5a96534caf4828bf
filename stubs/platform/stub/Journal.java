// Stand-in for the class platform's servers (can't be had here): the journal of what the app posted
// to them (beacons, quiz results, log uploads, comments, channel messages), read back by tests.
package platform.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Journal {

    /** One thing posted to the stand-in: its kind, where it went, its fields and any file sent. */
    public static class Entry {
        public final String kind;
        public final String path;
        public final Map<String, String> fields;
        public final byte[] file;

        Entry(String kind, String path, Map<String, String> fields, byte[] file) {
            this.kind = kind;
            this.path = path;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.file = file;
        }

        public String get(String field) {
            return fields.get(field);
        }

        @Override
        public String toString() {
            return kind + " " + path + " " + fields;
        }
    }

    public static final String BEACON = "beacon";
    public static final String QUIZ = "quiz";
    public static final String LOG_INFO = "log-info";
    public static final String UPLOAD = "upload";
    public static final String COMMENT = "comment";
    public static final String STREAM = "stream";
    public static final String NETSTATE = "netstate";
    /** A recording asked for; field "base" = the host it was asked on. */
    public static final String RECORDING = "recording";

    private final List<Entry> posted = new ArrayList<>();

    synchronized void add(String kind, String path, Map<String, String> fields, byte[] file) {
        posted.add(new Entry(kind, path, fields, file));
        notifyAll();
    }

    /** Everything of one kind posted so far, oldest first. */
    public synchronized List<Entry> posted(String kind) {
        List<Entry> list = new ArrayList<>();
        for (Entry p : posted) {
            if (p.kind.equals(kind)) list.add(p);
        }
        return list;
    }

    /**
     * Waits up to timeoutMs for a posted entry of the kind whose fields hold every given
     * key/value pair (pairs as "key", "value", ...); returns it, or null on timeout.
     */
    public synchronized Entry await(String kind, long timeoutMs, String... pairs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Entry p : posted) {
                if (p.kind.equals(kind) && matches(p, pairs)) return p;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private static boolean matches(Entry p, String[] pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (!pairs[i + 1].equals(p.fields.get(pairs[i]))) return false;
        }
        return true;
    }

    public synchronized void clear() {
        posted.clear();
    }
}
