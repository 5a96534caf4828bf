/*
 * Runs the FC classroom screen under Robolectric with a teacher client that talks to it over the
 * channel. One PlatformServer serves all tests in the class. setUp joins student 1001 to class fc1
 * through FCClassroom.joinRoom, waits until the server lists that student, then connects a teacher
 * socket and waits for its join answer. Each test sends teacher messages through send and runs the
 * main looper with idleUntil until the activity's views show the result. tearDown closes the
 * activity and the teacher socket after every test, while the server is stopped only once all
 * tests are done.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static platform.stub.TestHelper.idleUntil;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.external.FCClassroom;
import com.cytato.liveclass.interfaces.webview.OnlineDocListener;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.UrlConfig;

import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/** FCClassroom.joinRoom opens the FC class on the platform stand-in; a teacher client drives it. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassActivityTest {

    /** One stand-in for the three tests: its stop takes seconds. */
    private static PlatformServer server;
    private ActivityController<FCClassRoomActivity> controller;
    private LiveClassActivity activity;
    private Socket teacher;
    /**
     * Sequence number for send. JUnit makes a new instance for each test, so the count starts
     * again at zero in every test.
     */
    private int index;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and started once. setUp still calls UrlConfig.RELOAD before each join.
        server = new PlatformServer().start().pointAppHere();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Runs after the server is gone, so no URL configuration from this run stays in place for
        // later test classes.
        UrlConfig.RELOAD();
    }

    @Before
    public void setUp() throws Exception {
        TestHelper.enableClicks();
        UrlConfig.RELOAD();
        // The SDK is initialised with the Robolectric application before joinRoom, which needs the
        // manager ready.
        LiveClassManager.getInstance().initSDK(RuntimeEnvironment.getApplication());

        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("1001");
        user.setUserName("Ann");
        user.setUserRole("student");
        user.setUserToken("tk");
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("fc1");
        classInfo.setInstitutionID("7");
        classInfo.setTeacherID("t1");
        classInfo.setCourseId("k1");
        classInfo.setClassTitle("English");
        // The class is marked as ongoing, and this is the case where joinRoom is expected to start
        // FCClassRoomActivity, as checked below.
        classInfo.setClassState(ClassStatus.CLASS_ONGOING);
        info.setUser(user);
        info.setClassInfo(classInfo);

        // A bare activity serves only as the caller. joinRoom starts the classroom for a result,
        // so the intent is taken from the shadow's record of for-result starts and then built by
        // hand.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FCClassroom.joinRoom(host, info);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(FCClassRoomActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(FCClassRoomActivity.class, started).setup();
        activity = controller.get();
        // Shows that the class title in the join info reached the toolbar during setup().
        assertEquals("English", activity.toolbarTitle.getText().toString());

        // Runs the main looper until the server counts user 1001 in fc1, which means the screen's
        // own channel join has completed before the teacher appears.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.members("fc1").contains("1001");
            }
        });
        final BlockingQueue<Object> joined = new LinkedBlockingQueue<>();
        // The teacher joins with the same class, institution and teacher ids as classInfo. Its
        // join answer arrives on the socket's thread, so it is handed over through a queue.
        teacher = TestHelper.teacher(server.getChannelUrl(), "fc1", "7", "t1", "Teacher", new Ack() {
            @Override
            public void call(Object... ack) {
                joined.add(ack[0]);
            }
        }).connect();
        // Waits up to 20 s. A null result means the teacher never got an answer, and setUp fails
        // before any test runs.
        assertNotNull("teacher joined", joined.poll(20, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        // Both checks guard against setUp having failed before these fields were set.
        if (controller != null) controller.pause().stop().destroy();
        if (teacher != null) teacher.disconnect();
    }

    @Test
    public void teachersStreamPlaysInTheVideoView() throws Exception {
        assertEquals(View.GONE, activity.videoView.getVisibility());
        // the teacher publishes with a Zego kit of its own
        ZegoAVKit teacherKit = new ZegoAVKit();
        teacherKit.init(RuntimeEnvironment.getApplication(), 1, 0, new byte[]{1});
        // The callback is a dynamic proxy that returns null for every method, so the teacher kit's
        // events are ignored.
        teacherKit.setZegoLiveCallback((ZegoLiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZegoLiveCallback.class}, (proxy, method, args) -> null));
        teacherKit.loginChannel(new ZegoUser("t1", "Teacher"), "fc1");
        teacherKit.startPublish("Teacher", "_fc1_t1_1");
        send(new JSONObject().put("api", "addStream").put("roomId", "fc1").put("actorId", "t1")
                .put("streamUrl", "_fc1_t1_1").put("streamType", "3").put("playMode", "2"));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.videoView.getVisibility() == View.VISIBLE;
            }
        });

        send(new JSONObject().put("api", "removeStream").put("actorId", "t1").put("streamUrl", "_fc1_t1_1"));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.videoView.getVisibility() == View.GONE;
            }
        });
        teacherKit.unInit();
    }

    @Test
    public void teachersDocumentOpensTurnsAndDeniesQuestions() throws Exception {
        final WebView doc = (WebView) activity.linerLayout.getChildAt(0);
        final String docUrl = server.getBaseUrl() + "/page/doc?docID=d1";
        send(new JSONObject().put("api", "onlineDoc").put("version", "1.0").put("command", new JSONObject()
                .put("cmd", "openDoc").put("docID", "d1").put("docType", 5).put("docUrl", docUrl)
                .put("targetUser", "").put("onTesting", 1)));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf(doc).getLastLoadedUrl();
                // The loaded URL carries a "&rand=" suffix after docUrl, so only the prefix is
                // compared.
                return url != null && url.startsWith(docUrl + "&rand=");
            }
        });
        assertEquals(View.VISIBLE, activity.llQuestionDeny.getVisibility());
        String loaded = shadowOf(doc).getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so the finish callback is fired by hand with the
        // URL that was recorded.
        shadowOf(doc).getWebViewClient().onPageFinished(doc, loaded);

        send(new JSONObject().put("api", "onlineDoc").put("version", "1.0").put("command", new JSONObject()
                .put("cmd", "gotoDocPage").put("docID", "d1").put("pageIndex", 3).put("stepIndex", 1)
                .put("targetUser", "").put("onTesting", 0)));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The page turn shows up as a loaded script URL. pageIndex 3 with stepIndex 1
                // becomes gotoSlideStep(2, 1), so the page number passed is one lower than the one
                // in the message.
                return shadowOf(doc).getLastLoadedUrl().contains("window.slideAPI.gotoSlideStep(2, 1)");
            }
        });
        assertEquals(View.GONE, activity.llQuestionDeny.getVisibility());
    }

    /** The page's bridge reports a buffering error on its own thread: the page reloads on the main thread. */
    @Test
    public void bufferingErrorReloadsThePageOnTheMainThread() throws Exception {
        // A one-element array lets the anonymous subclass write the thread out of its method.
        final Thread[] reloadedOn = new Thread[1];
        // reload is overridden to record the calling thread instead of reloading anything.
        WebView page = new WebView(activity) {
            @Override
            public void reload() {
                reloadedOn[0] = Thread.currentThread();
            }
        };
        final OnlineDocListener bridge = new OnlineDocListener(activity, page, activity);
        // onError runs on a separate thread that is joined before the looper is idled. If the
        // listener called reload directly, reloadedOn would hold this thread and the assertSame
        // below would fail.
        Thread js = new Thread(() -> bridge.onError("BUFFERING_LOAD_ERROR", "{}"));
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), reloadedOn[0]);
    }

    @Test
    public void likeAndVideoTaps() {
        // The first tap adds one view to likeView. Idling lets the work posted by that tap run
        // before the second tap, after which tvLike shows "2".
        activity.waveView.performClick();
        assertEquals(1, activity.likeView.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        activity.waveView.performClick();
        assertEquals("2", activity.tvLike.getText().toString());

        shadowOf(Looper.getMainLooper()).idle();
        // The video view is made visible by hand because no stream plays in this test. A tap on it
        // then hides the toolbar.
        activity.videoView.setVisibility(View.VISIBLE);
        activity.videoView.performClick();
        assertEquals(View.GONE, activity.toolbar.getVisibility());
    }

    /** Sends a teacher's message to the class, as the teacher's client does. */
    private void send(JSONObject message) throws Exception {
        // The index is raised before it is used, so the first message carries index 1. The uuid
        // joins the index with the current time so that no two messages repeat it. The teacher's
        // message is nested as a JSON string, not as an object.
        index++;
        teacher.emit("stream", new JSONObject().put("uuid", "t1_teacher_" + index + "_" + System.currentTimeMillis())
                .put("index", index).put("mtype", "stream").put("targetid", "").put("message", message.toString())
                .put("save", "0"));
    }
}
