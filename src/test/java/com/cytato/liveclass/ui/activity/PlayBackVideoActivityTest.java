/*
 * Each test starts its own PlatformServer, reloads UrlConfig, initialises the SDK, sets a
 * connected Wi-Fi network and enables clicks. open then joins ended class c1 as user 1001 through
 * CommonClassRoom.joinRoom and builds the replay screen from the intent that joinRoom started.
 * Tests register recordings on the server with their length in seconds. They drive the screen
 * through clicks, seek bar listener calls and main-looper time advances, then read what the app
 * sent from the server's Journal. waitFor, waitForReady and dialog all wait by running the main
 * looper.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.external.CommonClassRoom;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.UrlConfig;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;
import org.json.JSONObject;

import platform.stub.Journal;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/**
 * Replay of an ended class against the platform stand-in: prepare, play, pause, seek, line switch,
 * mobile-data dialog, leaving, a recording that isn't there and the length of a class held on the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayBackVideoActivityTest {
    private PlatformServer server;
    private ActivityController<PlayBackVideoActivity> controller;
    private PlayBackVideoActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        UrlConfig.RELOAD();
        LiveClassManager.getInstance().initSDK(RuntimeEnvironment.getApplication());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        TestHelper.enableClicks();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Unlike controller, server is always set by setUp, so it is stopped without a null check.
        server.stop();
    }

    /** A connected network of the type, named as the system names it (mobile data: LTE). */
    private static void setNetwork(int type) {
        // newInstance takes no subtype name, so "LTE" is written into the private field by
        // reflection.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 13, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mSubtypeName", "LTE");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** CommonClassRoom.joinRoom opens the replay screen of ended class c1 (institution 7, teacher t1) for user 1001. */
    private void open(String token) {
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("1001");
        user.setUserName("Ann");
        user.setUserToken(token);
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c1");
        classInfo.setInstitutionID("7");
        classInfo.setTeacherID("t1");
        classInfo.setCourseId("k1");
        classInfo.setClassTitle("Maths");
        classInfo.setClassState(ClassStatus.CLASS_OVER);
        info.setUser(user);
        info.setClassInfo(classInfo);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CommonClassRoom.joinRoom(host, info);
        // Unlike the FC class, this join starts the screen with a plain start rather than for a
        // result.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayBackVideoActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(PlayBackVideoActivity.class, started).setup();
        activity = controller.get();
    }

    /** Runs the main looper in 10 ms steps until the condition holds (at most 20 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        TestHelper.idleUntil(condition, 20000, 10, 5);
    }

    private void waitForReady() throws Exception {
        // The screen counts as ready once prepareReplayIV is visible and the hint shows the ready
        // text.
        waitFor(() -> activity.prepareReplayIV.getVisibility() == View.VISIBLE
                && activity.getString(R.string.fc_replay_ready_text).equals(activity.prepareHintTV.getText().toString()));
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due. This is
        // how playback time moves forward in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private DialogFragment dialog(String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // One more idle runs the work still pending after the fragment is added, before the caller
        // reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** The relay state is asked with the token; the recording plays on a tap, pauses and seeks. */
    @Test
    public void preparesFromRelayStateAndPlaysPausesSeeks() throws Exception {
        // A recording of 83 s, which appears below as the total "01:23".
        server.addRecording("c1", 83);
        open("tok");
        waitForReady();
        assertNotNull(CloudConfigManager.getInstance().getRoomLevelConfig());
        waitFor(() -> server.members("c1").contains("1001"));
        String chatPage = server.getBaseUrl() + "/page/chat";
        assertEquals(chatPage, shadowOf(activity.mChatWebView).getLastLoadedUrl());
        shadowOf(activity.mChatWebView).getWebViewClient().onPageFinished(activity.mChatWebView, chatPage);
        // the loaded page enters the chat room once the channel's join answer is in
        waitFor(() -> shadowOf(activity.mChatWebView).getLastLoadedUrl().contains("\"playmode\":2"));
        // With a token the recording path ends in "_7". Without a token, buildsAddressWithoutToken
        // expects the same path without that part.
        assertEquals("/vod/zby/7_c1_t1_7.mp4", server.getJournal().posted(Journal.RECORDING).get(0).path);
        assertEquals("01:23", activity.replayTimeTotalTV.getText().toString());

        activity.prepareIconIV.performClick();
        assertEquals(View.GONE, activity.coursePrepareLayout.getVisibility());
        // 3500 ms of playback shows as "00:03", so the label drops the part-second. The progress
        // is in milliseconds, so it is at least 3000.
        advance(3500);
        assertEquals("00:03", activity.replayTimeTV.getText().toString());
        assertTrue(activity.replayProcessSeekBar.getProgress() >= 3000);

        // The tap pauses playback. It sends a pause_tap beacon and switches the button back to the
        // start icon.
        activity.replayStartIV.performClick();
        assertNotNull(server.getJournal().await(Journal.BEACON, 5000, "subopt", "pause_tap"));
        assertEquals(R.drawable.fc_selector_replay_start, shadowOf(activity.replayStartIV.getDrawable()).getCreatedFromResId());

        SeekBar bar = activity.replayProcessSeekBar;
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // A drag is simulated by calling the listener around setProgress, because no touch events
        // are delivered.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(60000);
        seek.onStopTrackingTouch(bar);
        activity.replayStartIV.performClick();
        advance(2500);
        // After seeking to 60000 ms and playing for 2500 ms, the label shows 62 s as "01:02".
        assertEquals("01:02", activity.replayTimeTV.getText().toString());
    }

    /** A drag while the recording plays keeps the thumb under the finger and seeks where it is let go. */
    @Test
    public void dragWhilePlayingKeepsTheThumbAndSeeksThere() throws Exception {
        server.addRecording("c1", 83);
        open("tok");
        waitForReady();
        activity.prepareIconIV.performClick();
        advance(1500);
        SeekBar bar = activity.replayProcessSeekBar;
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(60000);
        advance(2000);
        // While the drag lasts, playback does not move the thumb, and the label follows the thumb
        // rather than the player.
        assertEquals(60000, bar.getProgress());
        assertEquals("01:00", activity.replayTimeTV.getText().toString());
        seek.onStopTrackingTouch(bar);
        advance(2000);
        // After release, playback goes on from the 60 s where the thumb was let go.
        assertEquals("01:01", activity.replayTimeTV.getText().toString());
    }

    /** Without a token the address is built at once and the recording is ready to play. */
    @Test
    public void buildsAddressWithoutToken() throws Exception {
        server.addRecording("c1", 90);
        open("");
        waitForReady();
        assertEquals("/vod/zby/7_c1_t1.mp4", server.getJournal().posted(Journal.RECORDING).get(0).path);
    }

    /** A recording that isn't there (the viewer alone held no class) reaches the not-exist hint: the state is asked every 20 s. */
    @Test
    public void missingRecordingShowsNotExist() throws Exception {
        open("tok");
        // No recording is registered for c1. This wait runs in 1000 ms steps, so the 20 s state
        // queries can be reached.
        TestHelper.idleUntil(() -> activity.getString(R.string.fc_replay_address_invalide_text)
                .equals(activity.prepareHintTV.getText().toString()), 20000, 1000, 10);
    }

    /** A class its teacher held on the channel is recorded from its start to its end. */
    @Test
    public void recordsAHeldClassForAsLongAsItRan() throws Exception {
        BlockingQueue<Object> acks = new LinkedBlockingQueue<>();
        // One queue collects both the join answer and the answers to each message. Each poll takes
        // the next answer in order.
        Socket teacher = TestHelper.teacher(server.getChannelUrl(), "c1", "7", "t1", "Teacher", acks::add).connect();
        assertNotNull(acks.poll(20, TimeUnit.SECONDS));
        for (String cmd : new String[]{"start", "end"}) {
            teacher.emit("stream", new JSONObject().put("uuid", cmd).put("index", 1).put("mtype", "class").put("targetid", "")
                    .put("message", "{\"cmdtype\":\"" + cmd + "\"}").put("save", "0"), (Ack) acks::add);
            assertNotNull(acks.poll(20, TimeUnit.SECONDS));
            // The only real pause is after start, so the class runs for about one second. The
            // total below shows "00:01".
            if (cmd.equals("start")) Thread.sleep(1000);
        }
        teacher.disconnect();
        open("tok");
        waitForReady();
        assertEquals("00:01", activity.replayTimeTotalTV.getText().toString());
    }

    /** The line selector plays the recording from the second line's host. */
    @Test
    public void switchesReplayLine() throws Exception {
        server.addRecording("c1", 90);
        open("tok");
        waitForReady();
        activity.rlSelectLines.performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView lines = pop.getContentView().findViewById(R.id.recycler_view_lines);
        // The popup is never laid out by a window, so the list is measured and laid out by hand so
        // that its rows exist as children.
        lines.measure(0, 0);
        lines.layout(0, 0, 400, 400);
        lines.getChildAt(1).performClick();
        assertEquals("线路2", activity.textViewSelectLines.getText().toString());
        // The second line points at the same server under the name localhost. This lets the second
        // recording request reach this server while its base address differs.
        String other = server.getBaseUrl().replace("127.0.0.1", "localhost");
        assertNotNull(server.getJournal().await(Journal.BEACON, 5000, "subopt", "replay_change_line", "tourl", other));
        waitFor(() -> server.getJournal().posted(Journal.RECORDING).size() == 2);
        assertEquals(other, server.getJournal().posted(Journal.RECORDING).get(1).get("base"));
    }

    /** On mobile data a dialog asks first; its OK leaves. */
    @Test
    public void mobileDataAsksFirst() throws Exception {
        // Mobile data is set before open, so the screen sees it from the start.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        server.addRecording("c1", 90);
        open("tok");
        DialogFragment d = dialog("EditNameDialog");
        TextView hint = d.getView().findViewById(R.id.text_view_dialog_hit);
        assertEquals(activity.getString(R.string.fc_data_net_tip_text), hint.getText().toString());
        d.getView().findViewById(R.id.text_view_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A forced exit that comes while the screen is stopped shows its dialog once the user is back. */
    @Test
    public void forcedExitWhileStoppedShowsOnReturn() throws Exception {
        server.addRecording("c1", 90);
        open("tok");
        waitFor(() -> server.members("c1").contains("1001"));
        final List<String> heard = new ArrayList<>();
        MsgChannelManager.RecvListener ear = heard::add;
        // The listener only proves that the forceexit message arrived while the screen was
        // stopped. It is removed before the screen comes back.
        MsgChannelManager.getInstance().registeMsgListener("Stream", ear);
        controller.pause().stop();
        assertTrue(server.forceExit("c1", "1001"));
        waitFor(() -> heard.stream().anyMatch(m -> m.contains("forceexit")));
        MsgChannelManager.getInstance().unRegisteMsgListener("Stream", ear);
        controller.restart().resume();
        assertEquals(activity.getString(R.string.fc_force_exit_text), ((TextView) dialog("forceexit").getDialog()
                .findViewById(R.id.text_view_dialog_hit)).getText().toString());
    }

    /** Back asks first; OK reports leaving and closes the screen. */
    @Test
    public void backAsksAndLeaves() throws Exception {
        open("tok");
        activity.onBackPressed();
        DialogFragment d = dialog("EditNameDialog");
        // The screen stays open until the dialog's OK is tapped.
        assertFalse(activity.isFinishing());
        d.getView().findViewById(R.id.text_view_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
        assertNotNull(server.getJournal().await(Journal.BEACON, 5000, "opt", "leave", "in_classroom", "3"));
    }
}
