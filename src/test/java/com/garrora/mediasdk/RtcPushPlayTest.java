package com.garrora.mediasdk;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RtcPushPlayTest {
    private HttpServer relay;

    @After
    public void tearDown() {
        System.clearProperty("wcr.server");
        relay.stop(0);
    }

    @Test
    public void playerWaitsForTheStreamThePushPublishes() throws Exception {
        // relay: a PUT's body publishes a stream as it comes, until it ends; GET plays what came so far
        Map<String, byte[]> streams = new ConcurrentHashMap<>();
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/rtc/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] stream = streams.get(path);
            if ("PUT".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                        streams.put(path, body.toByteArray());
                    }
                }
                streams.remove(path);
                exchange.sendResponseHeaders(201, -1);
            } else if (stream == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, stream.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(stream);
                }
            }
            exchange.close();
        });
        relay.start();
        System.setProperty("wcr.server", "http://127.0.0.1:" + relay.getAddress().getPort());

        List<Object> reports = new CopyOnWriteArrayList<>();
        IRtcPlayer player = TALMediaFactory.createRtcPlayer();
        player.addStatusChangedListener(status -> reports.add(status));
        player.setStreamId("_c1_u2_1");
        player.play();
        await(() -> reports.contains(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStreamNotReady));

        IRtcCapture capture = TALMediaFactory.createRtcCapture();
        capture.addStatusChangedListener((event, error) -> reports.add(event));
        capture.setEncodeResolution(640, 480, 15);
        capture.setPushStreamId("_c1_u2_1");
        capture.startPush();
        await(() -> reports.contains(CaptureCommon.CaptureEvent.CAPTURE_EVENT_PUBLISH_STARTED));

        await(() -> reports.contains(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStreamReady));
        assertTrue(reports.indexOf(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStarted)
                < reports.indexOf(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStreamReady));
        player.stop();

        capture.stopPush();
        assertEquals(0, streams.size());
    }

    /** Runs the main looper until the condition holds (at most about 5 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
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
