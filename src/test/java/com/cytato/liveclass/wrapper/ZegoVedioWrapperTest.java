/*
 * Plays a teacher's Zego stream through ZegoVedioWrapper, removes it, and checks that the wrapper
 * reports the teacher off the platform and stops reading the volume. A second ZegoAVKit acts as
 * the teacher: it logs into channel c1 and publishes the stream that the addStream message names.
 * The notify callbacks record platform changes and volume levels into lists that the assertions
 * read. The cloud config for c1 is fetched before anything else, and tearDown releases the
 * wrapper, the teacher kit and the server in that order.
 */
package com.cytato.liveclass.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.cytato.liveclass.interfaces.notify.ZegoWrapperNotify;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.utils.UrlConfig;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/** The teacher's Zego stream of class c1 played for student 1001. */
@RunWith(RobolectricTestRunner.class)
public class ZegoVedioWrapperTest {
    /**
     * Each onTeacherOnPlatform value in arrival order; the last one is the current state.
     */
    private final List<Boolean> onPlatform = new ArrayList<>();
    /**
     * One entry per volume report, so its size counts how often the volume was read.
     */
    private final List<Integer> volumes = new ArrayList<>();
    private PlatformServer server;
    private ZegoAVKit teacherKit;
    private final ZegoVedioWrapper zego = new ZegoVedioWrapper();

    @After
    public void tearDown() {
        zego.uninit();
        if (teacherKit != null) teacherKit.unInit();
        if (server != null) server.stop();
    }

    /** The teacher's stream on the platform (mode 1) is removed: the teacher leaves the platform and its volume is no longer read. */
    @Test
    public void removingThePlayingTeacherStreamTakesTheTeacherOffThePlatform() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        UrlConfig.RELOAD();
        Application app = ChatViewWrapperTest.joinClassC1();
        // One-element array so the lambda can set it; it turns true once the cloud config call
        // reports success, and the wait gives it up to 20 s.
        final boolean[] config = new boolean[1];
        CloudConfigManager.getInstance().getCloundConfig("c1", (ok, msg) -> config[0] = ok);
        TestHelper.idleUntil(() -> config[0], 20000, 10, 10);

        teacherKit = new ZegoAVKit();
        teacherKit.init(app, 1, 0, new byte[]{1});
        // A proxy that answers every ZegoLiveCallback call with null, so the teacher kit has a
        // callback without the test handling its events.
        teacherKit.setZegoLiveCallback((ZegoLiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZegoLiveCallback.class}, (proxy, method, args) -> null));
        teacherKit.loginChannel(new ZegoUser("t1", "Teacher"), "c1");
        // "_c1_t1_1" is the stream id that the addStream message below passes as streamUrl, so the
        // wrapper plays this very stream.
        teacherKit.startPublish("Teacher", "_c1_t1_1");
        zego.init(app, "c1", new SurfaceView(app), new View(app), new ZegoWrapperNotify() {
            public void onPublishSuccess(String streamUrl) { }
            public void onPublishStop(String streamUrl) { }
            public void onTeacherOnPlatform(boolean on) { onPlatform.add(on); }
            public void onUpdateTeacherVolume(int level) { volumes.add(level); }
        });
        // playMode "1" puts the stream on the platform; the wait below ends once the wrapper flags
        // the teacher as on it.
        zego.processMessage("addStream", "{\"api\":\"addStream\",\"roomId\":\"c1\",\"actorId\":\"t1\","
                + "\"streamUrl\":\"_c1_t1_1\",\"streamType\":\"3\",\"playMode\":\"1\"}");
        TestHelper.idleUntil(() -> zego.isTeacherOnPlatForm(), 20000, 10, 10);

        zego.processMessage("removeStream", "{\"api\":\"removeStream\",\"streamUrl\":\"_c1_t1_1\"}");
        // One second of main-looper time lets the removal run its posted steps before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(zego.isTeacherOnPlatForm());
        assertFalse(onPlatform.get(onPlatform.size() - 1));
        // Count taken after removal; three more seconds of looper time must add no volume reports.
        int polled = volumes.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("volume still polled: " + volumes, polled, volumes.size());
    }
}
