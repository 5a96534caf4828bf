// Stand-in for the class platform's servers (can't be had here): the stream relay. A publisher PUTs
// its stream's head (FLV header and onMetaData tag) to /rtc/<stream id> and DELETEs it to stop;
// players GET /rtc/<stream id> or a live line /live/<stream id>.flv and get what was published,
// the body staying open while the stream is published.
package platform.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

class Relay {

    private final Map<String, byte[]> published = new HashMap<>();
    private boolean stopped;

    synchronized void publish(String streamId, byte[] head) {
        published.put(streamId, head);
        notifyAll();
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

    void handle(HttpExchange ex, String streamId) throws IOException {
        switch (ex.getRequestMethod()) {
            case "PUT":
            case "POST":
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                publish(streamId, body.toByteArray());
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
        byte[] head;
        synchronized (this) {
            head = published.get(streamId);
        }
        if (head == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/x-flv");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(head);
            out.flush();
            synchronized (this) {
                // the same publication still on: keep the body open
                while (!stopped && published.get(streamId) == head) wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
