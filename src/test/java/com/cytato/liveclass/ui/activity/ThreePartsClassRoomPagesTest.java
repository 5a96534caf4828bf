/*
 * Tests the chat page and the quiz page, both WebViews. Nothing runs the pages' JavaScript, so the
 * tests read what the app sends to a page from the shadow's last loaded URL, and call the Java
 * objects the app registers under "chatobj" and "android" as the pages would. The chat test
 * follows one session: room entry, login answer, a message sent through the input dialog, a
 * notice, a mute and a picture. Quizzes open on the teacher's onlineTest start command; answers go
 * back to the teacher's socket and to the server's quiz journal. openQuiz also finishes the page
 * load by hand, which the quiz layout waits for.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.interfaces.webview.ChatPageJsListener;
import com.cytato.liveclass.interfaces.webview.QuestionJsListener;
import com.cytato.liveclass.widget.ImageWatcher;
import com.cytato.liveclass.wrapper.ChatViewWrapperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import platform.stub.Journal;

/** The chat and quiz pages; the tests answer for the pages' JavaScript through the bridges the app registers. */
@RunWith(RobolectricTestRunner.class)
public class ThreePartsClassRoomPagesTest extends ClassRoomFixture {

    @Test
    public void chatEntersRoomSendsAndShowsNoticeMuteAndPicture() throws Exception {
        final WebView chat = view(R.id.web_view_chat);
        // The app calls the page's enterRoom with a JSON argument, which shows up as the WebView's
        // last loaded URL; the room id is the class's c1.
        idleUntil(() -> shadowOf(chat).getLastLoadedUrl().contains("window.ENTRY.enterRoom('{\"roomid\":\"c1\""));
        // The app's bridge object registered under "chatobj" stands for the page's side of the
        // calls.
        ChatPageJsListener page = (ChatPageJsListener) shadowOf(chat).getJavascriptInterface("chatobj");
        page.chatloginResponse(1);
        // A condition that is true at once still runs the looper, so work posted by the login
        // answer runs before the clicks.
        idleUntil(() -> true);

        view(R.id.img_chat_input_tag).performClick();
        // The input dialog is a DialogFragment committed through the fragment manager, so it is
        // only found by its tag after the looper runs.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sendMsgDialog") != null);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sendMsgDialog");
        ((EditText) input.getDialog().findViewById(R.id.edit_text_chat_input)).setText("hello");
        input.getDialog().findViewById(R.id.text_view_chat_send).performClick();
        // The typed text returns to the page as a sendChatMsg call once send is clicked.
        idleUntil(() -> shadowOf(chat).getLastLoadedUrl().contains("window.CHAT.sendChatMsg('hello')"));

        // A notice and a mute arrive as the page would report them.
        page.onReciveNotice("Homework: page 3");
        page.onSelfUnspeakNotify("enable");
        final TextView notice = view(R.id.text_view_notice_bar);
        // The bar shows the notice text after a fixed prefix.
        idleUntil(() -> "公告: Homework: page 3".equals(notice.getText().toString()));
        // With the mute on, the chat input button is hidden.
        assertEquals(View.GONE, view(R.id.img_chat_input_tag).getVisibility());

        // The picture URL points at the test server so the image can load.
        page.onClickPicture(server.getBaseUrl() + "/picture/1.gif");
        final ViewGroup content = view(android.R.id.content);
        // The image viewer is added as the last child of the content root and must be visible.
        idleUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof ImageWatcher
                && content.getChildAt(content.getChildCount() - 1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void quizOpensSubmitsToTeacherAndStops() throws Exception {
        // The teacher joins so there is a socket to receive the student's report.
        teacherJoins();
        final WebView quiz = view(R.id.web_view_question);
        final View quizLayout = view(R.id.view_question_layout_all);
        openQuiz(quiz, 1, "1");
        ((QuestionJsListener) shadowOf(quiz).getJavascriptInterface("android")).submitQuestion("B");
        idleUntil(() -> quizLayout.getVisibility() == View.GONE);
        String report = "";
        while (!report.contains("\"cmd\":\"report\"")) report = toTeacher.poll(20, TimeUnit.SECONDS);
        assertTrue(report, report.contains("\"qoption\":\"B\""));
        // The server records the submission with class, user, the tid 5 from the command's args
        // and the chosen option.
        assertNotNull(server.getJournal().await(Journal.QUIZ, 20000, "cid", CLASS, "uid", USER, "tid", "5", "option", "B"));

        openQuiz(quiz, 2, "2");
        // A stop command for id 2 closes the quiz opened as id 2.
        teacherSends("stream", "{\"api\":\"onlineTest\",\"command\":{\"id\":2,\"cmd\":\"stop\"}}");
        idleUntil(() -> quizLayout.getVisibility() == View.GONE);
    }

    /** A 500 on a client host: the failing quiz page moves to the backup host with its parameters, a failing image leaves it. */
    @Test
    public void quizPageMovesToTheBackupHostOnA500() throws Exception {
        teacherJoins();
        final WebView quiz = view(R.id.web_view_question);
        // This start command gives an explicit page URL, unlike openQuiz's empty one.
        teacherSends("stream", "{\"api\":\"onlineTest\",\"command\":{\"id\":1,\"cmd\":\"start\","
                + "\"url\":\"https://client.lessonhost.example/question/answer\",\"args\":{\"type\":\"1\",\"tid\":5}}}");
        // The app adds clienttype and the question type from args to the given URL.
        final String url = "https://client.lessonhost.example/question/answer?clienttype=app&questiontype=1";
        idleUntil(() -> url.equals(shadowOf(quiz).getLastLoadedUrl()));
        WebResourceResponse error = new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null);
        // An HTTP error on the page request (flag true) sends the WebView to the backup host with
        // the same path and query.
        shadowOf(quiz).getWebViewClient().onReceivedHttpError(quiz, ChatViewWrapperTest.request(url, true), error);
        String backup = "https://aly-client.lessonhost.example/question/answer?clienttype=app&questiontype=1";
        assertEquals(backup, shadowOf(quiz).getLastLoadedUrl());
        // An error on an image under the page (flag false) does not reload, so the backup URL
        // stays.
        shadowOf(quiz).getWebViewClient().onReceivedHttpError(quiz,
                ChatViewWrapperTest.request("https://client.lessonhost.example/question/img/1.png", false), error);
        assertEquals(backup, shadowOf(quiz).getLastLoadedUrl());
    }

    private void openQuiz(final WebView quiz, int id, final String type) throws Exception {
        // An empty url in the start command makes the app load the quiz page from the server's
        // base URL.
        teacherSends("stream", "{\"api\":\"onlineTest\",\"command\":{\"id\":" + id
                + ",\"cmd\":\"start\",\"url\":\"\",\"args\":{\"type\":\"" + type + "\",\"tid\":5}}}");
        final String url = server.getBaseUrl() + "/question/answer?clienttype=app&questiontype=" + type;
        idleUntil(() -> url.equals(shadowOf(quiz).getLastLoadedUrl()));
        // The page load is finished by hand, since nothing loads pages here; the quiz layout is
        // visible only after this.
        shadowOf(quiz).getWebViewClient().onPageFinished(quiz, url);
        assertEquals(View.VISIBLE, view(R.id.view_question_layout_all).getVisibility());
    }
}
