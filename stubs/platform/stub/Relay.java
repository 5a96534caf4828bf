// Stand-in for the class platform's servers (can't be had here): the stream relay. A publisher PUTs
// its stream to /rtc/<stream id> as one open body: the head (FLV header and onMetaData tag), then a
// tag for each frame as it is sent; the stream is published from its head until the body ends (or a
// DELETE to /rtc/<stream id>). Players GET /rtc/<stream id> or a live line /live/<stream id>.flv and
// get the head, then each tag the publisher sends from then on, as it comes, the body staying open
// while the stream is published. A whole FLV handed to publish() is pushed the same way: its head,
// then its tags in turn at the frame rate of its onMetaData, again and again until unpublished.
package platform.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Relay {

    private final Map<String, Publication> published = new HashMap<>();
    private boolean stopped;

    /** One publication: its head, and for each player the tags come since and not yet sent to it. */
    private static class Publication {
        final byte[] head;
        final List<ByteArrayOutputStream> players = new ArrayList<>();

        Publication(byte[] head) {
            this.head = head;
        }
    }

    /** Publishes a whole FLV: its head, then its tags in turn, one a frame at its onMetaData frame rate, until unpublished. */
    void publish(final String streamId, byte[] flv) {
        final List<byte[]> tags = new ArrayList<>();
        byte[] head;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(flv));
            head = readHead(in);
            for (byte[] tag; (tag = readTag(in)) != null; ) tags.add(tag);
        } catch (IOException e) {
            throw new IllegalArgumentException("not an FLV stream: " + e);
        }
        final Publication p = start(streamId, head);
        final double fps = amfNumber(head, "framerate");
        if (tags.isEmpty() || fps <= 0) {
            // nothing to send on, or no frame rate to send it at: the head alone
            return;
        }
        Thread pusher = new Thread("relay " + streamId) {
            @Override
            public void run() {
                try {
                    for (int i = 0; pass(streamId, p, tags.get(i)); i = (i + 1) % tags.size()) {
                        Thread.sleep((long) (1000 / fps));
                    }
                } catch (InterruptedException e) {
                    // the server stops
                }
            }
        };
        pusher.setDaemon(true);
        pusher.start();
    }

    synchronized boolean unpublish(String streamId) {
        boolean was = published.remove(streamId) != null;
        notifyAll();
        return was;
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    private synchronized Publication start(String streamId, byte[] head) {
        Publication p = new Publication(head);
        published.put(streamId, p);
        notifyAll();
        return p;
    }

    /** Passes a tag on to the players of the publication; false once it is no longer published. */
    private synchronized boolean pass(String streamId, Publication p, byte[] tag) {
        if (stopped || published.get(streamId) != p) {
            return false;
        }
        for (ByteArrayOutputStream player : p.players) player.write(tag, 0, tag.length);
        notifyAll();
        return true;
    }

    void handle(HttpExchange ex, String streamId) throws IOException {
        switch (ex.getRequestMethod()) {
            case "PUT":
            case "POST":
                DataInputStream in = new DataInputStream(ex.getRequestBody());
                Publication p;
                try {
                    p = start(streamId, readHead(in));
                } catch (EOFException e) {
                    ex.sendResponseHeaders(400, -1);
                    break;
                }
                try {
                    for (byte[] tag; (tag = readTag(in)) != null; ) pass(streamId, p, tag);
                } finally {
                    // the publisher's body ended: so did its stream
                    synchronized (this) {
                        if (published.get(streamId) == p) unpublish(streamId);
                    }
                }
                ex.sendResponseHeaders(201, -1);
                break;
            case "DELETE":
                ex.sendResponseHeaders(unpublish(streamId) ? 204 : 404, -1);
                break;
            default:
                play(ex, streamId);
        }
    }

    private void play(HttpExchange ex, String streamId) throws IOException {
        Publication p;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        synchronized (this) {
            p = published.get(streamId);
            if (p != null) p.players.add(pending);
        }
        if (p == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/x-flv");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (byte[] next = p.head; next != null; ) {
                out.write(next);
                out.flush();
                synchronized (this) {
                    // the same publication still on: wait for what its publisher sends next
                    while (!stopped && published.get(streamId) == p && pending.size() == 0) wait();
                    next = stopped || published.get(streamId) != p ? null : pending.toByteArray();
                    pending.reset();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                p.players.remove(pending);
            }
        }
    }

    /** An FLV's head: its header, the first previous-tag size and its first tag (the onMetaData), if any. */
    private static byte[] readHead(DataInputStream in) throws IOException {
        byte[] header = new byte[9];
        in.readFully(header);
        int dataOffset = ((header[5] & 0xff) << 24) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 8) | (header[8] & 0xff);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(header);
        byte[] rest = new byte[dataOffset - 9 + 4];
        in.readFully(rest);
        head.write(rest);
        byte[] first = readTag(in);
        if (first != null) head.write(first);
        return head.toByteArray();
    }

    /** The next FLV tag (11-byte header with its 24-bit data size, the data, then the previous-tag size), or null at the end. */
    private static byte[] readTag(DataInputStream in) throws IOException {
        int type = in.read();
        if (type < 0) {
            return null;
        }
        int size = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        byte[] tag = new byte[11 + size + 4];
        tag[0] = (byte) type;
        tag[1] = (byte) (size >> 16);
        tag[2] = (byte) (size >> 8);
        tag[3] = (byte) size;
        in.readFully(tag, 4, tag.length - 4);
        return tag;
    }

    /** The AMF0 number stored under key (a 2-byte length, the name, type 0, then 8 bytes), or 0. */
    private static double amfNumber(byte[] bytes, String key) {
        byte[] k = key.getBytes();
        outer:
        for (int i = 2; i + k.length + 9 <= bytes.length; i++) {
            if (bytes[i - 2] != 0 || bytes[i - 1] != k.length || bytes[i + k.length] != 0) {
                continue;
            }
            for (int j = 0; j < k.length; j++) {
                if (bytes[i + j] != k[j]) continue outer;
            }
            long bits = 0;
            for (int j = 1; j <= 8; j++) bits = (bits << 8) | (bytes[i + k.length + j] & 0xff);
            return Double.longBitsToDouble(bits);
        }
        return 0;
    }
}
