/*
 * Tests the live player that MediaFactory.Builder builds, against a local HttpServer that streams
 * FLV under /live/. The tests cover playing the first line, switching lines by hand, stopping, and
 * moving on to the next line when the first cannot connect. The listener stores every status,
 * error and event name in reports. The server stores each requested path in requests and counts in
 * openStreams the responses still being written, so tests can check which lines were fetched and
 * that stopping closed the connection. await runs the main looper while the player's own threads
 * do the network work. The last test drives the engine's ILivePlayer directly with only an error
 * listener.
 */
package com.cytato.weiduan.player;

import android.view.SurfaceView;

import com.cytato.weiduan.listener.TALLivePlayerListener;
import com.garrora.mediasdk.ILivePlayer;
import com.garrora.mediasdk.TALMediaFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TALLivePlayerTest {
    private HttpServer server;
    private String base;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The count rises once a response's headers are sent and falls when writing fails or the
     * handler thread is interrupted, so 0 means no stream is still being served.
     */
    private final AtomicInteger openStreams = new AtomicInteger();
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /**
     * Events are stored as their name followed by Arrays.toString(reasons), for example
     * "TALLivePlayerEventAutoChangeLineSuccess[]" when no reason is given.
     */
    private final TALLivePlayerListener listener = new TALLivePlayerListener() {
        @Override
        public void onPlayError(ITALLivePlayer.TALLivePlayerError error) {
            reports.add(error.name());
        }

        @Override
        public void onStatusChanged(ITALLivePlayer.TALLivePlayerStatus status) {
            reports.add(status.name());
        }

        @Override
        public void onPlayerEvent(ITALLivePlayer.TALLivePlayerEvent event, ITALLivePlayer.PlayerAutoChangeLineReason... reasons) {
            reports.add(event.name() + Arrays.toString(reasons));
        }

        @Override
        public void onStaticsRate(TALPlayerStaticsModel model) {
        }
    };

    /** A live FLV stream: header, then one video tag every 50 ms until the player hangs up. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each handler loops until its client hangs up, so every stream needs its own thread. With
        // a single thread, the request for the second line would wait behind the first.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/live/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // A response length of 0 makes HttpServer use chunked encoding, which suits a body
            // with no end.
            exchange.sendResponseHeaders(200, 0);
            openStreams.incrementAndGet();
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0});
                // The loop ends only through the exception raised when the client closes the
                // connection.
                while (true) {
                    ByteArrayOutputStream tag = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(tag);
                    d.write(new byte[]{9, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0x17, 1, 0, 0});
                    d.writeInt(15);
                    out.write(tag.toByteArray());
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                openStreams.decrementAndGet();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void playsFirstLineChangesByHandAndStops() throws Exception {
        List<LineInfo> lines = new ArrayList<>();
        lines.add(new LineInfo(base + "/live/a.flv", "1", "1"));
        lines.add(new LineInfo(base + "/live/b.flv", "2", "2"));
        ITALLivePlayer player = new MediaFactory.Builder(listener, lines, new SurfaceView(RuntimeEnvironment.getApplication()))
                .setUserId("7").setProjectId("0").setIsClearWhenStop(false).build().getLivePlayer();
        // Automatic line changes are on, but both lines here are healthy, so any switch in this
        // test comes from manualChangeLine.
        player.setAutoChangeLineEnable(true);

        player.play();
        await(() -> reports.contains("TALLivePlayerStatusStarted"));
        // Only the first line is requested at the start.
        assertEquals(Arrays.asList("/live/a.flv"), requests);
        assertTrue(reports.contains("TALLivePlayerStatusFirstPacket"));

        player.manualChangeLine(lines.get(1));
        await(() -> reports.contains("TALLivePlayerEventManualChangeLineSuccess[]"));
        assertEquals(Arrays.asList("/live/a.flv", "/live/b.flv"), requests);
        assertEquals(lines.get(1).getUrl(), player.getCurrentLineInfo().getUrl());

        // Clearing reports first means the Stopped status seen afterwards comes from this stop
        // call. openStreams reaching 0 shows that the server also saw every connection close.
        reports.clear();
        player.stop();
        await(() -> reports.contains("TALLivePlayerStatusStopped") && openStreams.get() == 0);
    }

    @Test
    public void unreachableLineMovesOnToTheNext() throws Exception {
        int closedPort;
        // The socket binds a free port and closes again when the try block ends, so nothing
        // listens there and the first line's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<LineInfo> lines = new ArrayList<>();
        lines.add(new LineInfo("http://127.0.0.1:" + closedPort + "/live/a.flv", "1", "1"));
        lines.add(new LineInfo(base + "/live/a.flv", "2", "2"));
        ITALLivePlayer player = new MediaFactory.Builder(listener, lines, null).build().getLivePlayer();
        player.setAutoChangeLineEnable(true);

        player.play();
        await(() -> reports.contains("TALLivePlayerEventAutoChangeLineStart[PlayerAutoChangeLineReasonPlayError]"));
        assertTrue(reports.contains("TALLivePlayerErrorConnectStreamFailed"));
        // Right after the error, the current line is still the first one, because the switch waits
        // CHANGE_LINE_DELAY.
        assertEquals(lines.get(0).getUrl(), player.getCurrentLineInfo().getUrl());

        // The main looper's clock is advanced by the delay so that the switch scheduled on it can
        // run.
        shadowOf(getMainLooper()).idleFor(TALLivePlayer.CHANGE_LINE_DELAY, MILLISECONDS);
        await(() -> reports.contains("TALLivePlayerEventAutoChangeLineSuccess[]"));
        assertEquals(lines.get(1).getUrl(), player.getCurrentLineInfo().getUrl());
        // Only one request is logged: the refused connection never reached this server, and the
        // second line has the same path "/live/a.flv".
        assertEquals(Arrays.asList("/live/a.flv"), requests);
        player.destroy();
    }

    @Test
    public void errorListenerAloneHearsTheEngineFail() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ILivePlayer player = TALMediaFactory.createLivePlayer();
        player.addErrorListener(error -> reports.add(error.name()));
        player.setURL("http://127.0.0.1:" + closedPort + "/live/a.flv");
        player.play();
        await(() -> reports.contains("TALMediaErrorConnectStreamFailed"));
        player.destroy();
    }

    /** Runs the main looper until the condition holds (at most about 5 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each of the 500 rounds idles the looper, checks the condition, then sleeps 10 ms so the
        // background threads can progress, for about 5 s in all.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
