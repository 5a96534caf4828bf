/*
 * Runs the three-part classroom screen through the activity, controller, server, teacher,
 * toTeacher and helper members it inherits from ClassRoomFixture. It covers online count and class
 * start and end, the forced-exit and back dialogs, and opening the comment screen when the room
 * config's light level is "false". It also covers leaving with its messages and log upload,
 * recovering the class after recreation, and the network-loss and reconnect toasts.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.livecore.serice.LiveCoreLogFileUpLoadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import platform.stub.Journal;

@RunWith(RobolectricTestRunner.class)
public class ThreePartsClassRoomActivityTest extends ClassRoomFixture {

    @Test
    public void entersChannelAndShowsClassTeacherAndOnlineCount() throws Exception {
        final TextView count = view(R.id.fc_member_cout_landscape_tv);
        final TextView hint = view(R.id.text_view_prepare_hint_tv);
        final TextView time = view(R.id.fc_course_time_landscape_tv);
        final WebView chat = view(R.id.web_view_chat);
        teacherJoins();
        // Once the teacher joins, the online count reads "2", and the hint shows the preparing
        // text before any start command.
        idleUntil(() -> "2".equals(count.getText().toString())
                && activity.getString(R.string.fc_course_prapare_text).equals(hint.getText().toString()));

        teacherSends("class", "{\"roomId\":\"c1\",\"cmdtype\":\"start\"}");
        // After start the class time shows as two digits, a spaced colon, then two digits.
        idleUntil(() -> time.getText().toString().matches("\\d\\d : \\d\\d"));
        assertTrue(shadowOf(chat).getLastLoadedUrl().contains("displayClassOperateFromClient('start'"));

        teacherSends("class", "{\"roomId\":\"c1\",\"cmdtype\":\"end\"}");
        idleUntil(() -> shadowOf(chat).getLastLoadedUrl().contains("displayClassOperateFromClient('end'"));

        teacher.disconnect();
        idleUntil(() -> activity.getString(R.string.class_ongoing_left_title).equals(hint.getText().toString()));
        // After the teacher disconnects, the count falls back to "1" and the hint changes to the
        // teacher-left text.
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void forceExitShowsItsDialogAndCloses() throws Exception {
        assertTrue(server.forceExit(CLASS, USER));
        DialogFragment dialog = dialog("forceexit");
        // The forced-exit dialog cannot be cancelled. Only its OK closes the screen.
        assertFalse(dialog.isCancelable());
        assertEquals(activity.getString(R.string.fc_force_exit_text),
                ((TextView) dialog.getDialog().findViewById(R.id.text_view_dialog_hit)).getText().toString());
        dialog.getDialog().findViewById(R.id.text_view_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksAndCloses() throws Exception {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        dialog("EditNameDialog").getDialog().findViewById(R.id.text_view_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void classEndingOpensTheCommentScreenWhenTheRoomSaysSo() throws Exception {
        // The light level is set on the server and fetched again. The test waits until the fetched
        // config holds "false" before the class starts and ends.
        server.setLightLevel(CLASS, "false");
        CloudConfigManager.getInstance().getCloundConfig(CLASS, (ok, message) -> { });
        idleUntil(() -> "false".equals(CloudConfigManager.getInstance().getRoomLevelConfig().getData().getLightLevel()));
        teacherJoins();
        teacherSends("class", "{\"roomId\":\"c1\",\"cmdtype\":\"start\"}");
        teacherSends("class", "{\"roomId\":\"c1\",\"cmdtype\":\"end\"}");
        idleUntil(() -> activity.isFinishing());
        // After end, the screen finishes and starts CommentLiveClassActivity with the same join
        // info.
        Intent comment = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentLiveClassActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(CLASS, ((WCRClassJoinInfo) comment.getSerializableExtra("joinInfo")).getClassInfo().getClassID());
    }

    @Test
    public void leavingTellsTheTeacherReportsAndUploadsTheLog() throws Exception {
        teacherJoins();
        // Waits until the upload address points at this server, so the later upload is sent here.
        idleUntil(() -> LiveClassManager.getInstance().getUploadLogFileInfo() != null
                && LiveClassManager.getInstance().getUploadLogFileInfo().getUpload().startsWith(server.getBaseUrl()));
        // Destroying the screen starts the leave steps checked below: a leave message to the
        // teacher with this user as actor, a leave beacon, and removal from the server's members.
        controller.pause().stop().destroy();
        idleUntil(() -> toTeacher.stream().anyMatch(m -> m.contains("\"api\":\"leave\"") && m.contains("\"actorId\":\"" + USER + "\"")));
        idleUntilBeacon("opt", "leave", "lid", CLASS);
        idleUntil(() -> !server.members(CLASS).contains(USER));

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LiveCoreLogFileUpLoadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric does not run started services, so the upload service is built from the
        // recorded intent and its intent is handled by hand.
        Robolectric.buildIntentService(LiveCoreLogFileUpLoadService.class, upload).create().handleIntent();
        assertNotNull(server.getJournal().await(Journal.UPLOAD, 20000, "userid", USER, "description", CLASS + "_wcrlog"));
    }

    /** A screen recreated (rotation, process death) gets its class back from the saved state and enters it again. */
    @Test
    public void recreatedScreenKeepsItsClass() throws Exception {
        // With the manager cleared, the class can only come back through the recreated screen.
        LiveClassManager.getInstance().setClassInfo(null);
        controller.recreate();
        // recreate makes a new activity instance, so the field is updated before the views are
        // read.
        activity = controller.get();
        assertEquals(CLASS, LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID());
        final TextView count = view(R.id.fc_member_cout_landscape_tv);
        // The recreated screen joins the channel again, and the count reads "1" because no teacher
        // is present.
        idleUntil(() -> server.members(CLASS).contains(USER) && "1".equals(count.getText().toString()));
    }

    @Test
    public void networkBackAfterTheFirstLossShowsTheReconnectHint() throws Exception {
        // With no active network, the disconnect toast is expected.
        network(null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.fc_net_disconnect_hint_text)));
        // a mobile network whose subtype has no name
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.fc_net_reconnect_hint_text)));
    }

    private void network(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
        // The shadow only changes the reported network, so the connectivity broadcast is sent by
        // hand and the looper is idled so the screen's receiver runs.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(final String tag) throws Exception {
        // Unlike the replay test's dialog helper, this one returns as soon as the fragment is
        // found, with no extra idle.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
