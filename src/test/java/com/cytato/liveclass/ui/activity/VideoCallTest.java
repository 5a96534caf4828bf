/*
 * Tests the on-stage call, run through the Zego kit, for the student whose user id is 1001.
 * invite() has the teacher join, listen for netstate messages, announce a teacher stream and a
 * screen stream, then send authorizeStream, which opens the request dialog. Accepting runs through
 * an Android permission request that userAnswers answers as the system screen would; onStage
 * grants the camera and microphone in advance and brings the call up. Messages the app sends to
 * the teacher arrive in the fixture's toTeacher queue and teacherGets drains it for one api. The
 * call can end by hang-up, by the teacher, through heartbeat silence or through network loss, and
 * each path is checked by a removeStream to the teacher and the hidden local video.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.manager.ZegoApiManager;
import com.cytato.liveclass.ui.dialog.PopOkCancelFragmentDialog;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import platform.stub.Journal;

/** The teacher asks student 1001 on stage ("lianmai") in the live class; the call runs through Zego. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest extends ClassRoomFixture {

    /**
     * The two permissions granted for the call; userAnswers compares each asked name against this
     * list.
     */
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /**
     * The student's stream id, with the class c1 and the student id 1001 that authorizeStream
     * names.
     */
    private static final String STUDENT_STREAM = "_c1_1001_1";
    /** What the teacher got as low-quality (netstate) messages. */
    private final BlockingQueue<String> toTeacherNetstate = new LinkedBlockingQueue<>();

    @Test
    public void acceptingAfterThePermissionRequestPublishesAndTellsTheTeacher() throws Exception {
        // Answers the permission request the activity opens at startup with nothing granted, so
        // the accept below has to ask again.
        userAnswers();
        PopOkCancelFragmentDialog dialog = invite();
        assertEquals(activity.getString(R.string.fc_sure_authorize_stream), text(dialog, R.id.text_view_dialog_hit));
        // The cancel button counts down from 10 s.
        assertEquals(activity.getString(R.string.disAgree) + "(10s)", text(dialog, R.id.text_view_dialog_cancel));
        // Advancing the main looper clock by one second moves the label to 9s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.disAgree) + "(9s)", text(dialog, R.id.text_view_dialog_cancel));

        dialog.getView().findViewById(R.id.text_view_dialog_ok).performClick();
        // Accepting opens a new permission request with request code 1001; granting both lets the
        // call proceed.
        assertEquals(1001, userAnswers(CALL_PERMISSIONS));

        // The app tells the teacher of its own stream as a student with the same streamType 3 the
        // teacher used.
        JSONObject add = teacherGets("addStream");
        assertEquals(STUDENT_STREAM, add.getString("streamUrl"));
        assertEquals("c1", add.getString("roomId"));
        assertEquals("student", add.getString("actorType"));
        assertEquals("3", add.getString("streamType"));
        // Local preview, teacher view and the Zego screen view all show once the call is up.
        assertEquals(View.VISIBLE, view(R.id.fl_local_video_area).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.teacher_surface_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.surface_view_ppt_area_zego).getVisibility());
        assertEquals(activity.getString(R.string.video_call_started_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hangingUpTellsTheTeacherTheStreamStops() throws Exception {
        onStage();
        // Hanging up sends removeStream for the student's stream, hides the local preview and
        // posts the end_lianmaiStu beacon.
        view(R.id.img_hang_up).performClick();
        assertEquals(STUDENT_STREAM, teacherGets("removeStream").getString("streamUrl"));
        assertEquals(View.GONE, view(R.id.fl_local_video_area).getVisibility());
        assertNotNull(server.getJournal().await(Journal.BEACON, 20000, "subopt", "end_lianmaiStu"));
    }

    @Test
    public void teacherHangingUpEndsTheCall() throws Exception {
        onStage();
        // authorizeStream with streamType 0 from the teacher ends the call; invite() sends the
        // same api with streamType 3 to start it.
        teacherSends("stream", "{\"api\":\"authorizeStream\",\"actorId\":\"1001\",\"streamType\":0,\"version\":\"1.0\"}");
        assertEquals(STUDENT_STREAM, teacherGets("removeStream").getString("streamUrl"));
        assertEquals(View.GONE, view(R.id.fl_local_video_area).getVisibility());
        assertNotNull(server.getJournal().await(Journal.BEACON, 20000, "subopt", "end_lianmaiStu"));
    }

    /** The teacher ends the screen share during the call: the screen view plays the teacher's stream instead. */
    @Test
    public void endedScreenShareShowsTheTeacherOnTheScreenView() throws Exception {
        onStage();
        // A separate kit publishes the screen stream that invite() named, and one second of looper
        // time lets it start.
        ZegoAVKit screenKit = teacherPublishes("_c1_t1_2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Shutting down that kit ends the screen stream, and the new addStream gives an empty
        // screenStreamUrl.
        screenKit.unInit();
        teacherSends("stream", "{\"api\":\"addStream\",\"roomId\":\"c1\",\"actorId\":\"t1\",\"actorType\":\"teacher\","
                + "\"streamUrl\":\"_c1_t1_1\",\"teacherStreamUrl\":\"_c1_t1_1\",\"screenStreamUrl\":\"\","
                + "\"streamType\":\"3\",\"playMode\":\"2\"}");
        ZegoAVKit kit = ZegoApiManager.getInstance().getZegoAVKit();
        // Waits until activating video on the first remote view of the app's own kit returns 0.
        idleUntil(() -> kit.activateVideoPlayStream(ZegoAVKitCommon.ZegoRemoteViewIndex.First.ordinal(), true) == 0);
    }

    @Test
    public void rejectingTellsTheTeacher() throws Exception {
        PopOkCancelFragmentDialog dialog = invite();
        // Cancel sends rejectTalk with the student's id and name, and a refuse beacon.
        dialog.getView().findViewById(R.id.text_view_dialog_cancel).performClick();
        JSONObject reject = teacherGets("rejectTalk");
        assertEquals(USER, reject.getString("actorId"));
        assertEquals("Ann", reject.getString("actorName"));
        assertNotNull(server.getJournal().await(Journal.BEACON, 20000, "subopt", "stu_answer", "btn_name", "refuse"));
    }

    @Test
    public void unansweredRequestClosesWhenTheCountdownRunsOut() throws Exception {
        PopOkCancelFragmentDialog dialog = invite();
        // Ten seconds of looper time run the countdown out; the dialog closes itself and reports
        // auto_refuse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isVisible());
        assertNotNull(server.getJournal().await(Journal.BEACON, 20000, "subopt", "stu_answer", "btn_name", "auto_refuse"));
        assertEquals(View.GONE, view(R.id.fl_local_video_area).getVisibility());
    }

    @Test
    public void teacherHeartbeatIsAnsweredAndItsSilenceEndsTheCall() throws Exception {
        onStage();
        // A netstate message of type streamtalker aimed at the student, carrying a
        // pingStreamTalker call as a JSON string in message.
        teacher.emit("netstate", new JSONObject().put("uuid", "t1_ping").put("index", 99).put("mtype", "streamtalker")
                .put("targetid", USER).put("message", "{\"api\":\"pingStreamTalker\",\"actorId\":\"1001\",\"version\":\"1\"}"));
        // The answer goes out on the netstate channel that invite() listens to.
        idleUntil(() -> toTeacherNetstate.peek() != null);
        JSONObject ack = new JSONObject(toTeacherNetstate.poll());
        assertEquals("streamtalker", ack.getString("mtype"));
        JSONObject talker = new JSONObject(ack.getString("message"));
        assertEquals(USER, talker.getString("actorId"));
        // The ack's inner message says the student is still talking (1).
        assertEquals(1, talker.getInt("talking"));

        // no further ping within the prompt time (10 s): the call ends
        assertEquals(STUDENT_STREAM, teacherGets("removeStream").getString("streamUrl"));
        idleUntil(() -> view(R.id.fl_local_video_area).getVisibility() == View.GONE);
    }

    @Test
    public void losingTheNetworkHangsUp() throws Exception {
        onStage();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then sending the connectivity broadcast makes the app
        // see the network gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(STUDENT_STREAM, teacherGets("removeStream").getString("streamUrl"));
        // The loss is shown as a toast, besides the removeStream to the teacher.
        assertEquals(activity.getString(R.string.fc_net_disconnect_hint_text), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.fl_local_video_area).getVisibility());
    }

    @Test
    public void deniedPermissionRefusesTheCall() throws Exception {
        // The startup request is answered with nothing granted.
        userAnswers();
        PopOkCancelFragmentDialog dialog = invite();
        dialog.getView().findViewById(R.id.text_view_dialog_ok).performClick();
        // The accept's request, code 1001, is also answered with nothing granted, so the call is
        // refused.
        assertEquals(1001, userAnswers());
        assertNoCall();
    }

    @Test
    public void acceptingWhileTheStartupPermissionRequestIsOpenStartsNoCall() throws Exception {
        // The startup permission request is still unanswered when OK is clicked.
        invite().getView().findViewById(R.id.text_view_dialog_ok).performClick();
        assertNoCall();
    }

    /** With the teacher's stream playing during the call, the upstream media report names the student's own stream. */
    @Test
    public void upstreamMediaReportNamesTheStudentsStream() throws Exception {
        // The teacher's stream is published by a separate kit before the call, so the student
        // plays it during the call.
        ZegoAVKit teacherKit = teacherPublishes("_c1_t1_1");
        try {
            onStage();
            // two 30 s report turns: a channel report and a media report
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            Journal.Entry up = server.getJournal().await(Journal.BEACON, 20000, "type", "mediaupqos");
            assertNotNull(up);
            assertEquals(STUDENT_STREAM, up.get("streamid"));
        } finally {
            teacherKit.unInit();
        }
    }

    @Test
    public void enabledHandUpSendsRaisedThenLowered() throws Exception {
        teacherJoins();
        View handUp = view(R.id.img_hand_up);
        // The hand-up button stays hidden until the teacher enables talking.
        assertEquals(View.GONE, handUp.getVisibility());
        teacherSends("stream", "{\"api\":\"enableTalk\",\"enabled\":\"1\",\"version\":\"1.0\"}");
        idleUntil(() -> handUp.getVisibility() == View.VISIBLE);

        // The first click raises the hand and sends userState with cmd handup and result 1.
        handUp.performClick();
        JSONObject raised = teacherGets("userState");
        assertEquals(USER, raised.getString("actorId"));
        assertEquals("handup", raised.getJSONObject("states").getString("cmd"));
        assertEquals(1, raised.getJSONObject("states").getInt("result"));
        // The second click lowers it again, sent as result 0.
        handUp.performClick();
        assertEquals(0, teacherGets("userState").getJSONObject("states").getInt("result"));
    }

    /** A Zego kit of the teacher's own, in the class's channel, publishing the given stream. */
    private ZegoAVKit teacherPublishes(String stream) {
        ZegoAVKit kit = new ZegoAVKit();
        // Starts a separate kit beside the app's own, with fixed init values.
        kit.init(RuntimeEnvironment.getApplication(), 1, 0, new byte[]{1});
        // Every callback method goes to a handler that does nothing and returns null.
        kit.setZegoLiveCallback((ZegoLiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZegoLiveCallback.class}, (proxy, method, args) -> null));
        // The kit logs into the class's channel as the teacher and then publishes the given stream
        // there.
        kit.loginChannel(new ZegoUser(TEACHER, "Teacher"), CLASS);
        kit.startPublish("Teacher", stream);
        return kit;
    }

    /** Refused: the permission toast, no call on screen, nothing published to the teacher. */
    private void assertNoCall() throws Exception {
        // The toast is checked first, before the looper runs again.
        assertEquals(activity.getString(R.string.rationale_record_audio_failed), ShadowToast.getTextOfLatestToast());
        // One second more lets any delayed start show before the view and queue checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view(R.id.fl_local_video_area).getVisibility());
        // Drains every message the teacher got so far; none may announce a stream.
        for (String m = toTeacher.poll(); m != null; m = toTeacher.poll()) {
            assertFalse(m, m.contains("addStream"));
        }
    }

    /** The teacher streams (teacher and screen), then asks the student on stage; returns the request dialog. */
    private PopOkCancelFragmentDialog invite() throws Exception {
        teacherJoins();
        // The listener is added before the invite, so acks sent later in the test are captured.
        teacher.on("netstate", args -> toTeacherNetstate.add(args[0].toString()));
        // This addStream names both the teacher stream and the screen stream.
        teacherSends("stream", "{\"api\":\"addStream\",\"roomId\":\"c1\",\"actorId\":\"t1\",\"actorType\":\"teacher\","
                + "\"streamUrl\":\"_c1_t1_1\",\"teacherStreamUrl\":\"_c1_t1_1\",\"screenStreamUrl\":\"_c1_t1_2\","
                + "\"streamType\":\"3\",\"playMode\":\"2\"}");
        // streamType 3 asks the student on stage; the dialog is looked up by its tag and must also
        // be visible.
        teacherSends("stream", "{\"api\":\"authorizeStream\",\"actorId\":\"1001\",\"streamType\":3,\"version\":\"1.0\"}");
        idleUntil(() -> dialog() != null && dialog().isVisible());
        return dialog();
    }

    /** With camera and microphone granted, the student accepts and the call is up. */
    private void onStage() throws Exception {
        // The startup request is answered with both permissions granted, so no second request is
        // answered after the accept.
        userAnswers(CALL_PERMISSIONS);
        invite().getView().findViewById(R.id.text_view_dialog_ok).performClick();
        teacherGets("addStream");
        // The accept also posts a stu_answer beacon with btn_name agree.
        assertNotNull(server.getJournal().await(Journal.BEACON, 20000, "subopt", "stu_answer", "btn_name", "agree"));
    }

    /** The user answers the pending permission request (as the system's screen returns), granting these; gives its code. */
    private int userAnswers(String... granted) {
        // The permissions are granted on the shadow application as well as in the result below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Other activities started for result are skipped until the permission request intent
        // turns up.
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Each asked permission gets a result; for example, asked RECORD_AUDIO and CAMERA with
            // nothing granted gives DENIED, DENIED.
            results[i] = Arrays.asList(granted).contains(asked[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The result goes back with the asked names and the per-permission results as extras, as
        // the system screen returns them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return request.requestCode;
    }

    private PopOkCancelFragmentDialog dialog() {
        // The dialog is found by the tag it is shown under; this returns null while it is not
        // shown.
        return (PopOkCancelFragmentDialog) activity.getSupportFragmentManager().findFragmentByTag("PopOkCancelFragmentDialog");
    }

    private static String text(PopOkCancelFragmentDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Runs the looper until the teacher gets a message with this api; earlier messages are dropped. */
    private JSONObject teacherGets(String api) throws Exception {
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        final JSONObject[] got = new JSONObject[1];
        idleUntil(() -> {
            for (String m = toTeacher.poll(); m != null; m = toTeacher.poll()) {
                got[0] = new JSONObject(m);
                // optString gives an empty string for a message with no api, so such messages are
                // skipped, not thrown on.
                if (api.equals(got[0].optString("api"))) return true;
            }
            return false;
        });
        return got[0];
    }
}
