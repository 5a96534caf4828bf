/*
 * Before each subclass test, joinClass starts a PlatformServer, reloads UrlConfig, initialises the
 * SDK and has Robolectric report a connected Wi-Fi network. It then builds student 1001 in class
 * c1, in the prepare state, and lets CommonClassRoom.joinRoom start the class screen from a host
 * activity. ThreePartsClassRoomActivity is built from that recorded intent, and setup waits until
 * the chat page has loaded and the member count reads 1. Tests act as the teacher with
 * teacherJoins and teacherSends, and check the student's side with toTeacher, view and
 * idleUntilBeacon. leaveClass disconnects the teacher, destroys the screen if it is still alive
 * and stops the server.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.external.CommonClassRoom;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.UrlConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import platform.stub.Journal;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/**
 * A student (1001) opens class c1 through CommonClassRoom.joinRoom against the platform stand-in;
 * a second socket.io client plays its teacher t1.
 */
public abstract class ClassRoomFixture {
    static final String CLASS = "c1";
    static final String USER = "1001";
    static final String TEACHER = "t1";

    PlatformServer server;
    ActivityController<ThreePartsClassRoomActivity> controller;
    ThreePartsClassRoomActivity activity;
    Socket teacher;
    /** What the teacher got on the channel: the "message" of each stream event. */
    final BlockingQueue<String> toTeacher = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> acks = new LinkedBlockingQueue<>();
    /**
     * Queues each ack's first argument, or "" for an ack without arguments, so teacherJoins and
     * teacherSends both wait on the one queue.
     */
    private final Ack toAcks = args -> acks.add(args.length > 0 ? args[0] : "");
    /**
     * Counts the stream messages sent and supplies both the uuid suffix and the index field: the
     * first message is t1_1 with index 1.
     */
    private int index;

    @Before
    public void joinClass() throws Exception {
        TestHelper.enableClicks();
        server = new PlatformServer().start().pointAppHere();
        UrlConfig.RELOAD();
        LiveClassManager.getInstance().initSDK(RuntimeEnvironment.getApplication());
        // Set before joinRoom, so the class screen sees a connected Wi-Fi network from its start.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId(USER);
        user.setUserName("Ann");
        user.setUserRole("student");
        user.setUserToken("tk");
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID(CLASS);
        classInfo.setInstitutionID("7");
        classInfo.setTeacherID(TEACHER);
        classInfo.setCourseId("k1");
        classInfo.setClassTitle("Maths");
        classInfo.setClassState(ClassStatus.CLASS_PREPARE);
        info.setUser(user);
        info.setClassInfo(classInfo);

        // Robolectric records the started intent instead of opening it, so the class screen is
        // built from that intent below.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CommonClassRoom.joinRoom(host, info);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("joinRoom opens the class", started);
        controller = Robolectric.buildActivity(ThreePartsClassRoomActivity.class, started).setup();
        activity = controller.get();
        // the chat page loads (as a WebView reports it) while the class enters the channel
        final WebView chat = view(R.id.web_view_chat);
        idleUntil(() -> (server.getBaseUrl() + "/page/chat").equals(shadowOf(chat).getLastLoadedUrl()));
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the URL
        // that was last requested.
        shadowOf(chat).getWebViewClient().onPageFinished(chat, shadowOf(chat).getLastLoadedUrl());
        // in the channel: the join answer shows the online count
        final TextView count = view(R.id.fc_member_cout_landscape_tv);
        // Both the server's member list and the on-screen count of 1 must agree before any test
        // runs.
        idleUntil(() -> server.members(CLASS).contains(USER) && "1".equals(count.getText().toString()));
    }

    @After
    public void leaveClass() {
        if (teacher != null) teacher.disconnect();
        // A test may already have destroyed the screen, in which case it is not destroyed again.
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    /** The teacher connects, authenticates and joins the class. */
    void teacherJoins() throws Exception {
        teacher = TestHelper.teacher(server.getChannelUrl(), CLASS, "7", TEACHER, "Teacher", toAcks);
        // The handler is attached before connect so that no stream event is missed; it keeps only
        // each event's message field.
        teacher.on("stream", args -> toTeacher.add(((JSONObject) args[0]).optString("message")));
        teacher.connect();
        // The join ack comes through toAcks; 20 s without it fails the setup.
        assertNotNull("teacher joined", acks.poll(20, TimeUnit.SECONDS));
    }

    /** The teacher sends a message of the type to the whole class. */
    void teacherSends(String mtype, String message) throws Exception {
        index++;
        // An empty targetid sends to the whole class; index and uuid advance together on each
        // call.
        emit("stream", "uuid", "t1_" + index, "index", index, "mtype", mtype, "targetid", "", "message", message, "save", "0");
        // Each call takes one ack from the shared queue, so every send must be matched by exactly
        // one ack.
        assertNotNull("stream acked", acks.poll(20, TimeUnit.SECONDS));
    }

    private void emit(String event, Object... pairs) {
        try {
            JSONObject data = new JSONObject();
            // Pairs are read as key then value; an odd count makes pairs[i + 1] throw, and that is
            // wrapped like any JSON error.
            for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
            teacher.emit(event, data, toAcks);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign without a cast; a wrong type fails at the
        // assignment with ClassCastException.
        return activity.findViewById(id);
    }

    /** Runs the main looper until the stand-in has a beacon with these fields ("key", "value", ...). */
    void idleUntilBeacon(final String... pairs) throws Exception {
        // await is given 0 ms, which leaves the waiting and the running of the looper to
        // idleUntil.
        idleUntil(() -> server.getJournal().await(Journal.BEACON, 0, pairs) != null);
    }

    /** Runs the main looper, its clock following the real one, until the condition holds (at most 20 s). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        TestHelper.idleUntil(condition, 20000, 10, 10);
    }
}
