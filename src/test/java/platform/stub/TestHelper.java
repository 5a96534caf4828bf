package platform.stub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import butterknife.internal.DebouncingOnClickListener;

/** What the tests share: a class's teacher on the stand-in's message channel, and waiting on the main looper. */
public final class TestHelper {

    private TestHelper() {
    }

    /**
     * A second socket.io client on the message channel at channelAddress: once connected it authenticates
     * for room as userId of institution instId, then joins the room as its teacher userName; the join's answer
     * goes to joined. A null instId, userName or joined is left out. Not connected yet: add listeners, then connect().
     */
    public static Socket teacher(String channelAddress, final String room, final String instId, final String userId,
                                 final String userName, final Ack joined) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        final Socket socket = IO.socket(channelAddress + "/control", options);
        socket.on("connect", args -> socket.emit("authenticate",
                json("token", "teacher-token", "room", room, "instid", instId, "userid", userId)));
        socket.on("authenticated", args -> {
            JSONObject join = json("username", userName, "room", room, "userid", userId, "role", "teacher");
            if (joined == null) {
                socket.emit("join_room", join);
            } else {
                socket.emit("join_room", join, joined);
            }
        });
        return socket;
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ButterKnife ignores clicks until a runnable its last click posted has run; the test classes share one
     * sandbox, and an earlier test's looper may have dropped that runnable. Call before a test clicks.
     */
    public static void enableClicks() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** Runs what is due on the main looper until the condition holds, for at most 20 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(condition, 20000, 0, 10);
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMs: each round sleeps sleepMs, then
     * runs what is due on it (first moving its clock on by stepMs when that is above 0), so that the condition
     * is asked right after the looper ran.
     */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs, long stepMs, long sleepMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(sleepMs);
            if (stepMs > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
