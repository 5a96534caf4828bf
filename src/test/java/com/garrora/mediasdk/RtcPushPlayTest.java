/*
 * Drives the RTC player and capture through a local HTTP relay and Robolectric shadows, and checks
 * several things: a player waits for a stream until a push publishes it, an error reaches the
 * error listener alone, a player moves its surface callback to a new view, and audio and video
 * capture return from calls made after a failure or a stop. The SDK finds the relay through the
 * wcr.server system property, which tearDown clears before stopping the relay. The await helper
 * polls the main looper so that posted status reports reach listeners. The assertFinishes helper
 * runs a call on its own thread with a 5 s limit, so a call that hangs fails the test and does not
 * stall it.
 */
package com.garrora.mediasdk;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RtcPushPlayTest {
    /**
     * Only the first test starts a relay; in the other tests this stays null, which is why
     * tearDown checks it.
     */
    private HttpServer relay;

    @After
    public void tearDown() {
        // Clearing the property keeps one test's relay address, which would point at a stopped
        // server, from reaching the next test.
        System.clearProperty("wcr.server");
        if (relay != null) {
            relay.stop(0);
        }
    }

    @Test
    public void playerWaitsForTheStreamThePushPublishes() throws Exception {
        // relay: a PUT's body publishes a stream as it comes, until it ends; GET plays what came so far
        Map<String, byte[]> streams = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port; it is read back through getAddress when the
        // property is set.
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A PUT's handler keeps reading the body for as long as the push lasts; the default
        // executor runs every exchange on one thread, so GETs would wait behind it.
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/rtc/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] stream = streams.get(path);
            if ("PUT".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buf = new byte[1024];
                    // Each chunk republishes the whole body so far, so a GET made during the push
                    // sees a growing stream; after chunks of 1024 and 500 bytes the map holds 1524
                    // bytes.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                        streams.put(path, body.toByteArray());
                    }
                }
                // The stream is dropped as soon as the push's body ends, which the last check of
                // the first test sees as an empty map.
                streams.remove(path);
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(201, -1);
            } else if (stream == null) {
                // The player asks before any push has begun, so it gets these 404s until the
                // stream is published.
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
        // The relay's real port goes into the address the SDK reads, and this has to happen before
        // the player and capture are created.
        System.setProperty("wcr.server", "http://127.0.0.1:" + relay.getAddress().getPort());

        // One list collects the reports of both the player and the capture, so the index checks
        // compare their order; the list is concurrent because the listeners can be called on
        // threads other than the test's.
        List<Object> reports = new CopyOnWriteArrayList<>();
        IRtcPlayer player = TALMediaFactory.createRtcPlayer();
        player.addStatusChangedListener(status -> reports.add(status));
        player.setStreamId("_c1_u2_1");
        player.play();
        // The player starts before anything is pushed, so the test first expects it to report the
        // stream as not ready.
        await(() -> reports.contains(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStreamNotReady));

        IRtcCapture capture = TALMediaFactory.createRtcCapture();
        capture.addStatusChangedListener((event, error) -> reports.add(event));
        capture.setEncodeResolution(640, 480, 15);
        capture.setPushStreamId("_c1_u2_1");
        capture.startPush();
        await(() -> reports.contains(CaptureCommon.CaptureEvent.CAPTURE_EVENT_PUBLISH_STARTED));

        await(() -> reports.contains(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStreamReady));
        // indexOf gives the first occurrence, so Started must first appear before StreamReady
        // first appears.
        assertTrue(reports.indexOf(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStarted)
                < reports.indexOf(IRtcPlayer.TALPlayerStatus.TALPlayerStatusStreamReady));
        player.stop();

        capture.stopPush();
        // The map is checked right after stopPush returns, so the push's upload must have ended by
        // then.
        assertEquals(0, streams.size());
    }

    @Test
    public void errorListenerAloneHearsThePlayersError() throws Exception {
        // no relay is set, so the player fails at once
        System.clearProperty("wcr.server");
        List<Object> errors = new CopyOnWriteArrayList<>();
        IRtcPlayer player = TALMediaFactory.createRtcPlayer();
        player.addErrorListener(error -> errors.add(error));
        player.setStreamId("_c1_u2_1");
        player.play();
        // Only an error listener is registered, so the scheduling error must come through it, with
        // no status listener involved.
        await(() -> errors.contains(IRtcPlayer.TALPlayerError.TALMediaErrorScheduleServer));
        player.destroy();
    }

    @Test
    public void viewWhoseSurfaceWentLetsGoOfThePlayerWhenAnotherIsSet() {
        IRtcPlayer player = TALMediaFactory.createRtcPlayer();
        ShadowSurfaceView.FakeSurfaceHolder first = new HolderWithSurface();
        player.setSurfaceView(viewWith(first));
        // the screen goes to the background: the view's surface goes
        first.getSurface().release();
        // The callbacks are iterated over a copy, because a callback may remove itself from the
        // holder while the loop is still running over the list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(first.getCallbacks())) {
            callback.surfaceDestroyed(first);
        }

        ShadowSurfaceView.FakeSurfaceHolder second = new HolderWithSurface();
        player.setSurfaceView(viewWith(second));
        // Setting the second view must take the player's callback off the first holder, whose
        // surface is already gone, and add exactly one to the second holder.
        assertTrue(first.getCallbacks().isEmpty());
        assertEquals(1, second.getCallbacks().size());
        player.destroy();
    }

    /** A holder that gives out a surface, as a device's does (Robolectric's gives none). */
    private static class HolderWithSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * A Surface backed by its own SurfaceTexture, which the test can release to mimic the
         * surface going away.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    /**
     * The anonymous subclass hands out the given holder in place of the view's own, so the test
     * controls which callbacks and surface the player sees.
     */
    private static SurfaceView viewWith(SurfaceHolder holder) {
        return new SurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
    }

    @Test
    public void audioCaptureStartedAfterAFailedOpenStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TALMediaFactory.initMedia(app);
        // The microphone permission is denied, so open is expected to fail with -1 before start
        // and close are called.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CloudAudioCapture capture = new CloudAudioCapture(0);
        assertEquals(-1, capture.open(16000, 1, 2, 160, MediaRecorder.AudioSource.MIC));
        capture.start();
        // close runs after a start that followed the failed open, and it must return within 5 s.
        assertFinishes(capture::close);
        TALMediaFactory.releaseMedia();
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void videoCaptureFollowsTheRotationAndAnswersOnceStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TALMediaFactory.initMedia(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The camera at index 0 faces back and is mounted at 90 degrees, the case in which the
        // width and height of frames swap.
        ShadowCamera.addCameraInfo(0, back);
        List<String> sizes = new CopyOnWriteArrayList<>();
        // onCaptureSize is overridden to record each size that capture reports, in order.
        CloudVideoCapture capture = new CloudVideoCapture(0) {
            @Override
            public int onCaptureSize(int w, int h, int ow, boolean bMirror) {
                sizes.add(w + "x" + h);
                return 0;
            }
        };

        // a 640x480 camera mounted at 90 degrees gives upright 480x640 frames
        assertTrue(capture.start(null, 0, 640, 480, 0, false));
        // run is called on the test thread, and the sizes are checked as soon as it returns.
        capture.run();
        assertEquals(Arrays.asList("480x640"), sizes);
        // the device turns a quarter: the frames are 640x480 again
        capture.setRotate(90);
        // With the device turned 90 degrees, the camera's 90 and the device's 90 add up to a
        // multiple of 180, so the sizes are not swapped and 640x480 is reported.
        assertEquals(Arrays.asList("480x640", "640x480"), sizes);
        capture.stop();

        // the device turns again once capture stopped
        assertFinishes(() -> capture.setRotate(0));
        // Like setRotate, pause after stop must return within 5 s.
        assertFinishes(capture::pause);
        TALMediaFactory.releaseMedia();
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void videoCaptureStartFailsWhenTheCameraRejectsItsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TALMediaFactory.initMedia(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // This is a static flag on the shadow, so the finally block resets it; otherwise later
        // tests that use DeviceCamera would get a camera that rejects every setting.
        DeviceCamera.rejectParameters = true;
        try {
            CloudVideoCapture capture = new CloudVideoCapture(0);
            // The array lets the lambda, which runs on another thread, hand back start's result;
            // it starts as true so that the false check can pass only if start actually returned
            // false.
            boolean[] started = {true};
            assertFinishes(() -> started[0] = capture.start(null, 0, 640, 480, 0, false));
            assertFalse(started[0]);
            capture.stop();
        } finally {
            DeviceCamera.rejectParameters = false;
            TALMediaFactory.releaseMedia();
        }
    }

    /** A camera as a device has one: it lists its focus modes and can reject settings. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * volatile because assertFinishes calls start on its own thread, and setParameters reads
         * the flag there.
         */
        static volatile boolean rejectParameters;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Every getParameters call lists these two focus modes, so code that picks a focus
            // mode finds one it can use.
            Shadow.<ShadowCamera.ShadowParameters>extract(parameters).setSupportedFocusModes(
                    Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            return parameters;
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Throwing here models a camera that refuses the settings; the test expects start to
            // return false rather than throw or hang.
            if (rejectParameters) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    /** Runs the call on a thread of its own and fails if it throws or has not returned within 5 s. */
    private static void assertFinishes(Runnable call) throws Exception {
        // With a null result, get returns once the call ends, rethrows its exception wrapped in an
        // ExecutionException, or throws a TimeoutException after 5 s.
        FutureTask<Void> task = new FutureTask<>(call, null);
        Thread thread = new Thread(task);
        // A daemon thread, so a call that hangs does not keep the JVM alive once the tests are
        // done.
        thread.setDaemon(true);
        thread.start();
        task.get(5, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (at most about 5 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds with 10 ms sleeps come to about 5 s, plus whatever time the looper takes to
        // run its tasks.
        for (int i = 0; i < 500; i++) {
            // idle runs what has been posted to the main thread, so reports posted by background
            // work reach the listeners before the condition is checked.
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
