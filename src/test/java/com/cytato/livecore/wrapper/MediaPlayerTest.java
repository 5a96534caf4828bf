/*
 * Checks that room.initMediaPlayer builds a working player for the service names "zego", "agora"
 * and "rtc", and rejects any other name. setUp enters class c7 as student 42 and connects a
 * teacher client to the room's chat config address, storing the "message" of every stream event it
 * receives in teacherSees. The player's callback and sound-level listener store short strings in
 * heard. Publishers and listeners on the teacher's side run as separate engine instances in the
 * same process. Tests wait with idleUntil, which accepts either a plain string or a JSON object;
 * an object matches a stored message holding at least its fields with equal values.
 */
package com.cytato.livecore.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.ZegoApiManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.livecore.LiveSDK;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.WCRError;
import com.cytato.livecore.listener.WCRLaunchListener;
import com.cytato.livecore.manager.LiveCoreManager;
import com.cytato.livecore.manager.MsgChannelManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.utils.UrlConfig;
import com.garrora.mediasdk.IRtcCapture;
import com.garrora.mediasdk.TALMediaFactory;

import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/** Student 42 in class c7 (teacher 7), entered through LiveSDK on the platform stand-in, starts each media player. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * teacherSees and heard are copy-on-write lists because engine callbacks and the socket
     * listener can add to them from other threads while idleUntil reads them on the test thread.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private Socket teacher;
    private LiveRoom room;
    /** What the teacher's channel client receives and what the player's callback and sound-level listener hear. */
    private final List<String> teacherSees = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * These two containers are handed to every player as the local and remote views.
     */
    private final FrameLayout local = new FrameLayout(app);
    private final FrameLayout remote = new FrameLayout(app);

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        LiveCoreManager.getInstance().initSDK(app, UrlConfig.ENVIRONMENT_VARIABLE.TEST);
        // A launch error is stored as "error " plus its code, so a failed launch shows up in
        // idleUntil's timeout message, which prints the whole list.
        room = LiveSDK.enterRoom(app, joinInfo(), new WCRLaunchListener() {
            public void onLaunchError(WCRError e) {
                heard.add("error " + e.getCode());
            }

            public void onLaunchSuccess() {
                heard.add("launched");
            }
        });
        idleUntil(heard, "launched");
        // The acknowledgement adds "joined" once the teacher's join is answered, and setUp waits
        // for it. Each test therefore starts with the teacher already in the channel and listening
        // for stream events.
        teacher = TestHelper.teacher(room.getWcrsdkContext().getChatConfig().getData(), "c7", "9", "7", "T", new Ack() {
            public void call(Object... args) {
                teacherSees.add("joined");
            }
        });
        teacher.on("stream", new Emitter.Listener() {
            public void call(Object... args) {
                teacherSees.add(((JSONObject) args[0]).optString("message"));
            }
        });
        teacher.connect();
        idleUntil(teacherSees, "joined");
    }

    @After
    public void tearDown() {
        // The message channel is shut down before the SDK is released and the server stopped, and
        // UrlConfig is reset last.
        teacher.disconnect();
        MsgChannelManager.getInstance().uninit();
        ReportManager.setJoinInfo(null);
        LiveCoreManager.getInstance().releaseSDK();
        server.stop();
        UrlConfig.RELOAD();
    }

    @Test
    public void zegoPublishesPlaysTheTeacherMutesAndIsReleased() throws Exception {
        // the teacher's own kit publishes the teacher's stream and plays the student's, not yet published
        ZegoAVKit teacherKit = new ZegoAVKit();
        teacherKit.init(app, 1, 0, new byte[]{1});
        teacherKit.setZegoLiveCallback((ZegoLiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZegoLiveCallback.class}, (proxy, method, args) -> {
                    heard.add("teacher " + method.getName() + Arrays.asList(args));
                    return null;
                }));
        teacherKit.loginChannel(new ZegoUser("7", "T"), "c7");
        teacherKit.startPublish("T", "_c7_7_1");
        teacherKit.startPlayStream("_c7_42_1", ZegoAVKitCommon.ZegoRemoteViewIndex.First);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("an unpublished stream does not play", heard.contains("teacher onPlaySucc[_c7_42_1, c7]"));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so that the player can subscribe to it, and the listener
        // list then shows whether the player follows the orientation.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        IMediaPlayer player = start("zego", "publish _c7_42_1");
        assertFalse("the player follows the orientation", shadowOf(sensors).getListeners().isEmpty());
        // Once the player has published _c7_42_1, the teacher's earlier request succeeds without
        // being asked again.
        idleUntil(heard, "teacher onPlaySucc[_c7_42_1, c7]");
        player.play("_c7_7_1", remote, "7", true, true);
        idleUntil(heard, "play _c7_7_1");
        assertTrue(player.muteLocalAudioStream(true));
        player.destroy();
        // destroy must clear ZegoApiManager's kit and drop the sensor listener. It must also end
        // the teacher's play of the student's stream, which is reported as onPlayStop with reason
        // 2.
        assertNull(ZegoApiManager.getInstance().getZegoAVKit());
        assertTrue("the orientation is no longer followed", shadowOf(sensors).getListeners().isEmpty());
        idleUntil(heard, "teacher onPlayStop[2, _c7_42_1, c7]");
        teacherKit.unInit();
    }

    @Test
    public void zegoPlaysEachStreamAskedForBeforeItsLogin() throws Exception {
        ZegoAVKit teacherKit = publisher("7", "_c7_7_1");
        ZegoAVKit assistantKit = publisher("8", "_c7_8_1");
        IMediaPlayer player = create("zego");
        player.play("_c7_7_1", remote, "7", true, true);
        player.play("_c7_8_1", remote, "8", true, true);
        idleUntil(heard, "play _c7_8_1");
        idleUntil(heard, "play _c7_7_1");
        player.destroy();
        teacherKit.unInit();
        assistantKit.unInit();
    }

    @Test
    public void agoraPublishesShowsTheTeacherMutesAndIsDestroyed() throws Exception {
        RtcEngine teacherEngine = RtcEngine.create(app, "1", new IRtcEngineEventHandler() {
            public void onUserOffline(int uid, int reason) {
                heard.add("offline " + uid);
            }
        });
        teacherEngine.enableVideo();
        teacherEngine.setupLocalVideo(new VideoCanvas(new SurfaceView(app), 1, 0));
        teacherEngine.joinChannel(null, "c7", "", 7);
        // For this service the publish callback reports an empty URL, so the expected string is
        // "publish " with a trailing space.
        IMediaPlayer player = start("agora", "publish ");
        player.play("7_1", remote, "7", true, true);
        // Playing "7_1" is reported with the teacher's uid alone, as "play 7".
        idleUntil(heard, "play 7");
        assertTrue(player.muteLocalAudioStream(true));
        // After the microphone is muted, the capture level reported to the listener is 0.
        idleUntil(heard, "capture level 0");
        player.setSoundLeveListener(null);
        // The two seconds after the listener is cleared must pass without failure, because reports
        // that arrive with no listener are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS); // reports without a listener are dropped
        player.destroy();
        heard.clear();
        // heard is cleared first, so this check covers only the three seconds after destroy. The
        // "offline 42" from the teacher's handler must arrive within that same window.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse("no sound levels after destroy", heard.contains("capture level 0"));
        assertTrue("the teacher hears the student leave", heard.contains("offline 42"));
        teacherEngine.leaveChannel();
    }

    @Test
    public void rtcPushesPlaysTheTeacherMutesAndStopsPushing() throws Exception {
        IRtcCapture teacherCapture = TALMediaFactory.createRtcCapture();
        teacherCapture.setEncodeResolution(640, 360, 15);
        teacherCapture.setPushStreamId("_c7_7_1");
        teacherCapture.startPush();
        Set<Thread> before = pullers();
        IMediaPlayer player = start("rtc", "publish _c7_42_1");
        player.play("_c7_7_1", remote, "", false, true);
        // The first play, with video on, is reported with an empty URL as "play ".
        idleUntil(heard, "play ");
        player.play("_c7_7_1", remote, "", true, false); // with video off: the sound alone
        assertTrue(player.muteLocalAudioStream(true));
        player.destroy();
        // unpublish returning false shows that the relay no longer holds the student's stream once
        // destroy has run.
        assertFalse("the student's stream left the relay", server.unpublish("_c7_42_1"));
        Set<Thread> pulling = pullers();
        pulling.removeAll(before);
        assertTrue("no player pulls after destroy: " + pulling, pulling.isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStreamServiceFails() {
        room.initMediaPlayer(local, remote, "webrtc", null);
    }

    /** initMediaPlayer, then waits for the publish callback and for the teacher to see the room's addStream. */
    private IMediaPlayer start(String service, String published) throws Exception {
        IMediaPlayer player = create(service);
        idleUntil(heard, published);
        String streamUrl = "agora".equals(service) ? "42_1" : "_c7_42_1";
        idleUntil(teacherSees, json("{\"api\":\"addStream\",\"actorId\":\"42\"}").put("streamUrl", streamUrl)
                .put("streamService", service));
        return player;
    }

    /** initMediaPlayer with a callback and sound-level listener that note what they hear. */
    private IMediaPlayer create(String service) {
        IMediaPlayer player = room.initMediaPlayer(local, remote, service, new IMediaCallback() {
            public void onLoginChannel(String uid, int code) {
                heard.add("login " + code);
            }

            public void onPlaySucc(String url) {
                heard.add("play " + url);
            }

            public void onPlayStop(int reason, String streamId) {
                heard.add("play stop " + reason);
            }

            public void onPublishSuccess(String url) {
                heard.add("publish " + url);
            }

            public void onPublishStop(int reason, String streamId) {
                heard.add("publish stop " + reason);
            }
        });
        player.setSoundLeveListener(new MediaFactory.SoundLevelListener() {
            public void onSoundLevelUpdate(int soundLevel) {
                heard.add("level " + soundLevel);
            }

            public void onCaptureSoundLevelUpdate(int soundLevel) {
                heard.add("capture level " + soundLevel);
            }
        });
        return player;
    }

    /** A Zego kit of its own that logs user into c7 and publishes the stream. */
    private ZegoAVKit publisher(String user, String streamId) {
        ZegoAVKit kit = new ZegoAVKit();
        kit.init(app, 1, 0, new byte[]{1});
        kit.setZegoLiveCallback((ZegoLiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZegoLiveCallback.class}, (proxy, method, args) -> null));
        kit.loginChannel(new ZegoUser(user, "T"), "c7");
        kit.startPublish(user, streamId);
        return kit;
    }

    /** The media engine's pull sessions now running. */
    private static Set<Thread> pullers() {
        Set<Thread> pullers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("UIPlayer".equals(t.getName()) && t.isAlive()) pullers.add(t);
        }
        return pullers;
    }

    /**
     * The class is already CLASS_ONGOING with teacher 7 and institution 9, and the student is user
     * 42 with role "1".
     */
    private static WCRClassJoinInfo joinInfo() {
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c7");
        classInfo.setTeacherID("7");
        classInfo.setInstitutionID("9");
        classInfo.setClasstype(2);
        classInfo.setClassState(ClassStatus.CLASS_ONGOING);
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("42");
        user.setUserName("Student");
        user.setUserRole("1");
        user.setUserToken("tok");
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        info.setClassInfo(classInfo);
        info.setUser(user);
        return info;
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the list holds the entry (a JSON object: an entry with all its fields), for at most 20 s. */
    private static void idleUntil(List<String> list, Object entry) throws Exception {
        try {
            TestHelper.idleUntil(() -> contains(list, entry), 20000, 50, 10);
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + entry + " in " + list);
        }
    }

    /**
     * A plain entry must equal a stored string exactly. A JSON entry is compared only with stored
     * strings that start with "{". Each of its keys must map to an equal value, and extra fields
     * are ignored. The comparison is type-sensitive: a wanted "42" string does not match a stored
     * number 42.
     */
    private static boolean contains(List<String> list, Object entry) throws Exception {
        if (!(entry instanceof JSONObject)) {
            return list.contains(entry);
        }
        JSONObject want = (JSONObject) entry;
        for (String s : list) {
            if (s.startsWith("{")) {
                JSONObject got = new JSONObject(s);
                boolean all = true;
                for (Iterator<String> keys = want.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    all &= want.get(key).equals(got.opt(key));
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }
}
