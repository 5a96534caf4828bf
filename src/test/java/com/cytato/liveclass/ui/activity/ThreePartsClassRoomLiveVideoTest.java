/*
 * Checks how the classroom activity plays the teacher's live video. Each test publishes the FLV
 * bytes on the server's relay under STREAM, sends stream signalling as the teacher, or both. It
 * then idles the main looper until the views or the server's beacon journal show the expected
 * state. The order of publishing and addStream decides the case: play() publishes first so the
 * first line starts, while the unreachable-line test sends addStream before anything is on the
 * relay. startPlays counts start_play beacons so a line switch shows as a second play.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cytato.liveclass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import platform.stub.Journal;

/** The teacher's live video: played on the cloud config's lines from the stand-in's relay. */
@RunWith(RobolectricTestRunner.class)
public class ThreePartsClassRoomLiveVideoTest extends ClassRoomFixture {
    /**
     * Stream id used in addStream and removeStream and matched as streamid in beacons; it carries
     * the same c1 and t1 that the messages send as roomId and actorId.
     */
    private static final String STREAM = "_c1_t1_1";
    /** The teacher's stream: FLV header, onMetaData (framerate 25), then one (empty) video tag, pushed again and again. */
    private static final byte[] FLV = ("FLV\1\1\0\0\0\11\0\0\0\0"
            + "\22\0\0\51\0\0\0\0\0\0\0" + "\2\0\12onMetaData\10\0\0\0\1\0\11framerate\0\100\71\0\0\0\0\0\0\0\0\11\0\0\0\64"
            + "\11\0\0\0\0\0\0\0\0\0\0\0\0\0\13").getBytes(StandardCharsets.ISO_8859_1);

    @Test
    public void addStreamPlaysTheFirstLineAndTheLoadingGoes() throws Exception {
        play();
        idleUntilBeacon("subopt", "start_play", "streamid", STREAM);
        // the teacher pushes on: the line plays past the buffering timeout, with no spinner, toast or line change
        final long end = SystemClock.uptimeMillis() + 7000;
        // The deadline is fixed before the wait, so the condition turns true only once 7000 ms of
        // uptime have passed, and the assertions see the state after that time.
        idleUntil(() -> SystemClock.uptimeMillis() > end);
        assertEquals(View.GONE, view(R.id.fl_video_play_loading).getVisibility());
        // No popup at all was shown; on a failing line a popup appears, as the unreachable-line
        // test shows.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(View.VISIBLE, view(R.id.surface_view_ppt_area).getVisibility());
        // The selector label still holds the first line's name, so no automatic line change took
        // place.
        assertEquals("线路1", ((TextView) view(R.id.text_view_select_lines)).getText().toString());
    }

    @Test
    public void selectorListsTheLinesAndSwitches() throws Exception {
        play();
        view(R.id.ll_landscape_select_lines).performClick();
        // Clicking the landscape selector opens a popup window; the shadow application hands back
        // the latest one so its content can be searched.
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final RecyclerView lines = popup.getContentView().findViewById(R.id.recycler_view_lines);
        // The RecyclerView binds its rows only after the looper runs, so the test waits until both
        // lines are laid out.
        idleUntil(() -> lines.getChildCount() == 2);
        assertEquals("线路2", ((TextView) lines.getChildAt(1).findViewById(R.id.text_view_line_name)).getText().toString());
        // Picking the second row must close the popup straight away, before any looper idling.
        lines.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        // The journal keeps every beacon of the test, so a count of 2 means the first line's play
        // plus one new play on the chosen line.
        idleUntil(() -> startPlays() == 2);
        // The old line's stop_play for the same stream id must also be reported.
        idleUntilBeacon("subopt", "stop_play", "streamid", STREAM);
        assertEquals("线路2", ((TextView) view(R.id.text_view_select_lines)).getText().toString());
    }

    @Test
    public void unreachableLineMovesOnToTheNextAndReports() throws Exception {
        // addStream is sent while nothing is on the relay, so the first line has nothing to play
        // and fails.
        teacherAddsStream();
        // not yet on the relay: line 1 fails, the player says it is moving on
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Publishing only now lets the next line find the stream.
        server.publish(STREAM, FLV);
        // fromline 0 and toline 1 are the indexes of the first and second lines whose labels the
        // selector shows.
        idleUntilBeacon("subopt", "autochangeline", "fromline", "0", "toline", "1");
        final TextView line = view(R.id.text_view_select_lines);
        // Both the new label and the gone full-screen cover are needed: the label changes before
        // the second line is actually playing.
        idleUntil(() -> "线路2".equals(line.getText().toString()) && view(R.id.fl_full_screen_loading).getVisibility() == View.GONE);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void removeStreamStopsPlay() throws Exception {
        play();
        teacherSends("stream", "{\"api\":\"removeStream\",\"actorId\":\"t1\",\"streamUrl\":\"" + STREAM + "\"}");
        // After removeStream the full-screen cover comes back.
        idleUntil(() -> view(R.id.fl_full_screen_loading).getVisibility() == View.VISIBLE);
        // The video surface becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(R.id.surface_view_ppt_area).getVisibility());
        // The line selector stops taking clicks once no stream is playing.
        assertFalse(view(R.id.ll_landscape_select_lines).isClickable());
    }

    @Test
    public void repushAndRemoveStreamBeforeAnyAddStream() throws Exception {
        // Neither message is preceded by an addStream, so the activity must cope with a stream it
        // never started.
        teacherJoins();
        teacherSends("stream", "{\"api\":\"repushStream\",\"actorId\":\"t1\"}");
        teacherSends("stream", "{\"api\":\"removeStream\",\"actorId\":\"t1\",\"streamUrl\":\"" + STREAM + "\"}");
        // The end state matches the no-stream state: surface invisible and the loading cover still
        // up.
        idleUntil(() -> view(R.id.surface_view_ppt_area).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, view(R.id.fl_full_screen_loading).getVisibility());
    }

    /** The stream is on the relay; the teacher's addStream starts it and the loading cover goes. */
    private void play() throws Exception {
        // Publishing before addStream means the stream is already on the relay when the first line
        // is tried.
        server.publish(STREAM, FLV);
        // The cover is up from the start, before the teacher streams.
        assertEquals(View.VISIBLE, view(R.id.fl_full_screen_loading).getVisibility());
        teacherAddsStream();
        idleUntil(() -> view(R.id.fl_full_screen_loading).getVisibility() == View.GONE);
    }

    private void teacherAddsStream() throws Exception {
        // The teacher joins first so the signalling message comes from someone in the room.
        teacherJoins();
        teacherSends("stream", "{\"api\":\"addStream\",\"roomId\":\"c1\",\"actorId\":\"t1\",\"actorType\":\"teacher\","
                + "\"streamUrl\":\"" + STREAM + "\",\"streamType\":\"3\",\"playMode\":\"2\"}");
    }

    private int startPlays() {
        int n = 0;
        // Walks every beacon posted so far, so the count is cumulative across the whole test.
        for (Journal.Entry e : server.getJournal().posted(Journal.BEACON)) {
            if ("start_play".equals(e.get("subopt"))) n++;
        }
        return n;
    }
}
