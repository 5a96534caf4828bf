/*
 * Before each test, a local PlatformServer is started and pointed to, UrlConfig is reloaded and
 * the SDK is initialised; after each test, the server is stopped and UrlConfig is reloaded again.
 * The first test drives the whole flow: submitComment, then the comment screen, the server's
 * journal and the success toast. The second test builds the comment screen directly and destroys
 * it after the server has received the comment but before the answer is handled on the main
 * looper.
 */
package com.cytato.liveclass.interfaces.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.ui.activity.CommentLiveClassActivity;
import com.cytato.liveclass.utils.UrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import platform.stub.Journal;
import platform.stub.PlatformServer;

/** submitComment opens the comment screen only for a user with a token; the comment reaches the platform. */
@RunWith(RobolectricTestRunner.class)
public class CommonClassRoomCommentTest {

    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        UrlConfig.RELOAD();
        LiveClassManager.getInstance().initSDK(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        UrlConfig.RELOAD();
    }

    @Test
    public void commentWithTokenReachesPlatformWithoutTokenNothingOpens() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // With an empty token, submitComment must start nothing, so the host has no next started
        // activity.
        CommonClassRoom.submitComment(host, joinInfo(""));
        assertNull(shadowOf(host).getNextStartedActivity());

        // With a token, Robolectric records the comment screen's intent instead of launching it,
        // so the screen is built by hand from that intent below.
        CommonClassRoom.submitComment(host, joinInfo("tok"));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CommentLiveClassActivity.class.getName(), started.getComponent().getClassName());

        // Building from the recorded intent carries the join info along, which is why the title
        // must read "Math 1" from joinInfo.
        CommentLiveClassActivity screen = Robolectric.buildActivity(CommentLiveClassActivity.class, started).setup().get();
        assertEquals("Math 1", ((TextView) screen.findViewById(R.id.text_view_comment_class_title)).getText().toString());
        ((RatingBar) screen.findViewById(R.id.rating_bar_comment)).setRating(4);
        ((EditText) screen.findViewById(R.id.edit_text_comment)).setText("good");
        screen.findViewById(R.id.button_comment_submit).performClick();

        // Waits up to 20000 ms for a COMMENT journal entry matching all five key/value pairs; the
        // rating set as 4 is matched as the string "4".
        assertNotNull(server.getJournal().await(Journal.COMMENT, 20000, "class_id", "c42", "user_id", "u1",
                "token", "tok", "rating", "4", "comment", "good"));
        // The server's answer is handled on the main looper, which Robolectric runs only when
        // told; this loop idles it about every 10 ms until the screen finishes or 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Finishing signals that the answer was handled; the latest toast must be the success
        // string.
        assertEquals(screen.getString(R.string.fc_comment_success_text), ShadowToast.getTextOfLatestToast());
    }

    /** The screen closed before the platform's answer was handled: its comment request is cancelled, so no answer is shown. */
    @Test
    public void closingBeforeTheAnswerDropsIt() throws Exception {
        // Puts the join info under "joinInfo" by hand instead of going through submitComment.
        Intent started = new Intent(RuntimeEnvironment.getApplication(), CommentLiveClassActivity.class)
                .putExtra("joinInfo", joinInfo("tok"));
        ActivityController<CommentLiveClassActivity> controller = Robolectric.buildActivity(CommentLiveClassActivity.class, started).setup();
        CommentLiveClassActivity screen = controller.get();
        ((RatingBar) screen.findViewById(R.id.rating_bar_comment)).setRating(5);
        screen.findViewById(R.id.button_comment_submit).performClick();
        // the platform has the comment; its answer waits for the main looper, and the screen closes first
        assertNotNull(server.getJournal().await(Journal.COMMENT, 20000, "class_id", "c42", "rating", "5"));
        // Destroying the screen while its answer can still be waiting on the unidled main looper
        // is the case under test.
        controller.pause().stop().destroy();
        // The pause gives the answer time to be queued before idling, so idle() would run it if
        // the request had not been cancelled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No toast at all, neither success nor failure, shows that the answer was never handled.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills only the class id, title, user id and token; an empty token is what makes
     * submitComment refuse.
     */
    private static WCRClassJoinInfo joinInfo(String token) {
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c42");
        classInfo.setClassTitle("Math 1");
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("u1");
        user.setUserToken(token);
        info.setClassInfo(classInfo);
        info.setUser(user);
        return info;
    }
}
