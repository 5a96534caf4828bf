/*
 * Checks that WCRPPTFragment reacts to what teacher 9 sends while student 1001 is in class c7.
 * setUp starts the PlatformServer, initializes the SDK and enters the room, waiting for
 * onLaunchSuccess. It then connects the teacher socket and waits until the server lists 9 as a
 * member of c7, and only after that attaches the fragment to a FragmentActivity. Each test emits
 * stream messages from the teacher through send or sendDoc, then uses idleUntil to run the main
 * looper until a view, the WebView shadow's last loaded URL or evaluated script, or the server's
 * Journal shows the expected effect. tearDown clears the static logger adapters, leaves the room,
 * releases the SDK and resets UrlConfig so the next test starts from the same state.
 */
package com.cytato.livecore.ui.ppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static platform.stub.TestHelper.idleUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.Json;
import com.cytato.livecore.LiveSDK;
import com.cytato.livecore.R;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.WCRError;
import com.cytato.livecore.context.WCRSDKContextImpl;
import com.cytato.livecore.listener.WCRLaunchListener;
import com.cytato.livecore.manager.LiveCoreManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.utils.UrlConfig;
import com.cytato.livecore.webview.ChatPageJsListener;
import com.cytato.livecore.webview.ChatPageNotifyInterface;
import com.cytato.livecore.webview.OnlineDocJsListener;
import com.cytato.livecore.wrapper.ChatViewWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;
import platform.stub.Journal;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/**
 * A student enters class c7 through LiveSDK on the platform stand-in and is shown WCRPPTFragment;
 * teacher 9 drives it over the message channel and the scribble server.
 */
@RunWith(RobolectricTestRunner.class)
public class WCRPPTFragmentTest {

    /**
     * The base URL, the channel URL and the scribble server used below all come from this one
     * instance, which setUp starts before the SDK is initialized.
     */
    private PlatformServer server;
    private String base;
    private LiveRoom room;
    private ActivityController<FragmentActivity> activity;
    private WCRPPTFragment fragment;
    private Socket teacher;
    /**
     * Only the whiteboard test connects this second socket, so tearDown disconnects it only when
     * it is non-null.
     */
    private Socket teacherBoard;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        LiveCoreManager.getInstance().initSDK(RuntimeEnvironment.getApplication(), UrlConfig.ENVIRONMENT_VARIABLE.TEST);
        base = server.getBaseUrl();
        // The class is in CLASS_PREPARE and its waitingDocument lies under base, so the fragment's
        // first load can be matched against base + "/page/waiting" with the classTitle "Math"
        // appended.
        JSONObject info = new JSONObject()
                .put("user", new JSONObject().put("userId", "1001").put("userName", "Student")
                        .put("userRole", "student").put("userToken", "tok"))
                .put("classInfo", new JSONObject().put("classID", "c7").put("classTitle", "Math").put("classtype", 2)
                        .put("classState", "CLASS_PREPARE").put("teacherID", "9").put("institutionID", "7")
                        .put("schedualStartTime", "2024-05-06 09:00").put("schedualEndTime", "2024-05-06 09:45")
                        .put("waitingDocument", base + "/page/waiting"));
        // A one-element array lets the anonymous listener set a flag that the lambda below can
        // read, since captured locals must be effectively final.
        final boolean[] launched = new boolean[1];
        room = LiveSDK.enterRoom(RuntimeEnvironment.getApplication(),
                Json.get().toObject(info.toString(), WCRClassJoinInfo.class), new WCRLaunchListener() {
                    @Override
                    public void onLaunchError(WCRError error) {
                    }

                    @Override
                    public void onLaunchSuccess() {
                        launched[0] = true;
                    }
                });
        // onLaunchError records nothing, so a failed launch shows up only as this wait never being
        // met.
        idleUntil(() -> launched[0]);

        teacher = TestHelper.teacher(server.getChannelUrl(), "c7", null, "9", null, null).connect();
        // Waiting for the server's member list puts the teacher in the room before the fragment
        // exists, so the fragment starts with the teacher already present.
        idleUntil(() -> server.members("c7").contains("9"));

        // setup() takes the activity through create, start and resume. commitNow attaches the
        // fragment synchronously, and the 100 ms of main-looper time lets its posted work run,
        // such as the first WebView load checked in the first test.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new WCRPPTFragment();
        fragment.setLiveRoom(room);
        activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        // Logger's adapters are static, and the first test adds a collecting adapter. Without this
        // call that adapter would go on collecting in later tests.
        Logger.clearLogAdapters();
        // The activity is torn down before the room is left and the SDK released, and the server
        // is stopped only after that, so the fragment and room can still talk to it while they
        // shut down.
        activity.pause().stop().destroy();
        room.leaveRoom();
        if (teacher != null) teacher.disconnect();
        if (teacherBoard != null) teacherBoard.disconnect();
        ReportManager.setJoinInfo(null);
        LiveCoreManager.getInstance().releaseSDK();
        server.stop();
        UrlConfig.RELOAD();
    }

    @Test
    public void teacherDocumentCommandsReachWebViewAndPlayers() throws Exception {
        WebView webView = fragment.webView;
        // The time= parameter that follows is not checked, because only the prefix is compared.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(base + "/page/waiting?beforeclass=1&name=Math&time="));

        // A page command before any document is dropped.
        sendDoc(json("cmd", "gotoDocPage", "docID", "d1", "pageIndex", 2, "stepIndex", 0));
        // The drop is proved by waiting until the BEACON journal holds a msg_recv entry whose data
        // mentions gotoDocPage. This shows the command reached the student, and the assertion at
        // the end of the test shows no page was sent on.
        idleUntil(() -> {
            for (Journal.Entry e : server.getJournal().posted(Journal.BEACON)) {
                if ("msg_recv".equals(e.get("opt")) && e.get("data").contains("gotoDocPage")) return true;
            }
            return false;
        });
        String docUrl = base + "/page/doc?docID=d1";
        sendDoc(json("cmd", "openDoc", "docID", "d1", "docType", 5, "docUrl", docUrl));
        idleUntil(() -> docUrl.equals(shadowOf(webView).getLastLoadedUrl()));
        // On openDoc the student also asks teacher 9 for the document's state with a
        // docSyncRequest. onPageFinished is then called by hand because the shadow WebView never
        // finishes a load by itself.
        idleUntil(() -> sentByStudent("9", "docSyncRequest") != null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, docUrl);

        sendDoc(json("cmd", "gotoDocPage", "docID", "d1", "pageIndex", 3, "stepIndex", 1));
        // pageIndex 3 arrives as gotoSlideStep(2, 1): the page goes to the page script one lower
        // than sent, while stepIndex 1 is passed unchanged.
        idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("gotoSlideStep(2, 1)"));
        sendDoc(json("cmd", "scrollPage", "docID", "d1", "rate", 0.5, "pageIndex", 3));
        // The first scroll script is evaluated before any content height is known, so only its
        // prefix is checked. Once the page reports pdf_height 2000 through WCRDocJSSDK, the scroll
        // becomes rate × height, 0.5 × 2000 = 1000.000000.
        idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("scrollTo("));
        ((OnlineDocJsListener) shadowOf(webView).getJavascriptInterface("WCRDocJSSDK"))
                .sendDocContentHeight("doc", "{\"pdf_height\":2000}");
        idleUntil(() -> "javascript:window.slideAPI.scrollTo(1000.000000)".equals(shadowOf(webView).getLastEvaluatedJavascript()));

        // A second document opens at its own first page: its first height change replays no page of the first one.
        final List<String> evaluated = new ArrayList<>();
        Logger.addLogAdapter(new LogAdapter() {
            // The adapter accepts every priority and tag, and log keeps only the lines that the
            // executor writes for evaluateJavascript.
            public boolean isLoggable(int priority, String tag) {
                return true;
            }

            public void log(int priority, String tag, String message) {
                if (message.startsWith("OnlinePPTExcutor evaluateJavascript")) evaluated.add(message);
            }
        });
        String doc2Url = base + "/page/doc?docID=d2";
        sendDoc(json("cmd", "openDoc", "docID", "d2", "docType", 5, "docUrl", doc2Url));
        idleUntil(() -> doc2Url.equals(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, doc2Url);
        ((OnlineDocJsListener) shadowOf(webView).getJavascriptInterface("WCRDocJSSDK"))
                .sendDocContentHeight("doc", "{\"pdf_height\":3000}");
        // No scroll was sent for d2, so its first height of 3000 gives scrollTo(0.000000). None of
        // d1's page 3 or its 0.5 rate carries over.
        idleUntil(() -> "javascript:window.slideAPI.scrollTo(0.000000)".equals(shadowOf(webView).getLastEvaluatedJavascript()));
        // The collected list also serves as the failure message, so a failing run prints every
        // script that was logged.
        assertFalse(evaluated.toString(), evaluated.toString().contains("gotoSlide"));

        // A video document over the board; an audio document shows its icon, which the
        // teacher's geometry places (or hides at the origin) and whose art follows the play control.
        sendDoc(json("cmd", "openDoc", "docID", "v1", "docType", 7, "docUrl", base + "/vod/v1.mp4"));
        // docType 7 with an .mp4 URL shows the video player view, and docType 8 with an .mp3 URL
        // shows the audio icon.
        idleUntil(() -> fragment.videoPlayerView.getVisibility() == View.VISIBLE);
        sendDoc(json("cmd", "openDoc", "docID", "a1", "docType", 8, "docUrl", base + "/vod/a1.mp3"));
        idleUntil(() -> fragment.imageViewMp3.getVisibility() == View.VISIBLE);
        // For the audio document, the audio player view itself stays INVISIBLE while only the icon
        // is shown.
        assertEquals(View.INVISIBLE, fragment.audioPlayerView.getVisibility());
        sendDoc(json("cmd", "updateDocGeometry", "docID", "a1", "fullScreen", 0, "x", 200, "y", 150, "w", 400, "h", 300, "cw", 800));
        // After a geometry update with fullScreen 0, the icon's width switches to WRAP_CONTENT.
        // Only that switch is checked here, not where the icon is placed.
        idleUntil(() -> fragment.imageViewMp3.getLayoutParams().width == FrameLayout.LayoutParams.WRAP_CONTENT);
        sendDoc(json("cmd", "updateAVDocControl", "docID", "a1", "playState", 1, "position", 0));
        // playState 1 sets the icon's art to the fc_play_mp3_pause drawable.
        idleUntil(() -> shadowOf(fragment.imageViewMp3.getDrawable()).getCreatedFromResId() == R.drawable.fc_play_mp3_pause);
        sendDoc(json("cmd", "removeDoc", "docID", "a1"));
        // removeDoc shrinks the icon back to a width of 0.
        idleUntil(() -> fragment.imageViewMp3.getLayoutParams().width == 0);
    }

    @Test
    public void waitingDocumentWithPercentEncodingLoads() throws Exception {
        // The join info goes through JSON and back to get an editable copy in which only
        // waitingDocument changes. The cast is needed because the setter exists only on
        // WCRSDKContextImpl.
        JSONObject info = new JSONObject(Json.get().toJson(room.getWcrsdkContext().getJoinRoomInfo()));
        info.getJSONObject("classInfo").put("waitingDocument", base + "/page/%77aiting");
        ((WCRSDKContextImpl) room.getWcrsdkContext()).setJoinRoomInfo(Json.get().toObject(info.toString(), WCRClassJoinInfo.class));
        fragment = new WCRPPTFragment();
        fragment.setLiveRoom(room);
        // replace removes the fragment that setUp added, so the check applies only to the new one.
        // commitNow runs its first load before the assertion without any idling.
        activity.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        assertTrue(shadowOf(fragment.webView).getLastLoadedUrl().startsWith(base + "/page/%77aiting?beforeclass=1&name=Math&time="));
    }

    @Test
    public void authorizeEnablesWhiteboardThatDrawsTheTeachersStrokes() throws Exception {
        // A "class" message with cmdtype start from the teacher begins the class. The scribble bar
        // becomes INVISIBLE and stays that way until the student is authorized.
        teacher.emit("stream", json("uuid", "9_c_1", "mtype", "class", "targetid", "", "save", "0",
                "message", json("roomId", "c7", "cmdtype", "start").toString()));
        idleUntil(() -> fragment.scribbleBarLayout.getVisibility() == View.INVISIBLE);

        // An authorize state with result 1 shows the scribble bar. The student then answers with
        // an authorizeAck carrying result 1, sent to everyone (targetid "").
        send(json("api", "userState", "states", json("cmd", "authorize", "result", 1)));
        idleUntil(() -> fragment.scribbleBarLayout.getVisibility() == View.VISIBLE);
        idleUntil(() -> sentByStudent("", "authorizeAck") != null);
        assertEquals(1, new JSONObject(sentByStudent("", "authorizeAck")).getJSONObject("states").getInt("result"));

        // The teacher draws on the blank board (document "0", page 1) the student is shown.
        JSONArray points = new JSONArray("[100,100,500,400]");
        // A separate socket.io client joins the scribble server as user 9 with role 1. It draws
        // only inside the enter_room acknowledgement, so the stroke is sent after the server has
        // put it in room c7.
        teacherBoard = IO.socket("http://" + server.getScribbleServer().getAddress(), options());
        teacherBoard.on("connect", args -> teacherBoard.emit("enter_room", json("room", "c7", "userid", "9", "role", 1, "platform", 1),
                (io.socket.client.Ack) ackArgs -> teacherBoard.emit("draw", json("docid", "0", "page", 1, "id", "s1",
                        "color", "#0000FF", "width", 4, "points", points))));
        teacherBoard.connect();
        // The count is polled by redrawing the board on a fresh canvas each round, so the wait
        // ends on the first pass that paints the teacher's single stroke.
        idleUntil(() -> drawnPaths() == 1);
        Canvas canvas = drawBoard();
        // The stroke's "#0000FF" is painted as Color.BLUE.
        assertEquals(Color.BLUE, shadowOf(canvas).getDrawnPathPaint(0).getColor());
        // The width is scaled to the board: 4 × board width / 1000, so a board 500 pixels wide
        // would draw a 2.0-pixel stroke.
        assertEquals(4f * fragment.scribbleView.getWidth() / 1000f, shadowOf(canvas).getDrawnPathPaint(0).getStrokeWidth(), 0.01f);

        // The teacher leaves during the class: the waiting page comes back and the board goes.
        teacher.emit("leave_room", json("room", "c7", "userid", "9"));
        idleUntil(() -> fragment.scribbleView.getVisibility() == View.GONE);
        assertTrue(shadowOf(fragment.webView).getLastLoadedUrl().startsWith(base + "/page/waiting?beforeclass=0"));
    }

    @Test
    public void chatPageEntersItsRoomAndSendsMessages() throws Exception {
        WebView chat = new WebView(activity.get());
        ((ViewGroup) activity.get().findViewById(android.R.id.content)).addView(chat);
        ChatViewWrapper wrapper = new ChatViewWrapper();
        wrapper.init(chat, room);
        // init loads base + "/page/chat" at once. The enterRoom script is loaded only after
        // onPageFinished, and its JSON must name room c7.
        assertEquals(base + "/page/chat", shadowOf(chat).getLastLoadedUrl());
        shadowOf(chat).getWebViewClient().onPageFinished(chat, base + "/page/chat");
        String enter = shadowOf(chat).getLastLoadedUrl();
        assertTrue(enter, enter.startsWith("javascript:if (window.ENTRY){ window.ENTRY.enterRoom('")
                && enter.contains("\"roomid\":\"c7\""));
        wrapper.sendChatMsg("it's me");
        // The apostrophe in "it's me" is sent as \' so it cannot end the single-quoted JavaScript
        // string. The Java literal "\\'" stands for that backslash and quote.
        assertEquals("javascript:if (window.CHAT){ window.CHAT.sendChatMsg('it\\'s me');}", shadowOf(chat).getLastLoadedUrl());

        // What the page reports through "chatobj" reaches the host's callback.
        final List<String> notified = new ArrayList<>();
        ChatPageJsListener bridge = (ChatPageJsListener) shadowOf(chat).getJavascriptInterface("chatobj");
        wrapper.setWebViewCallBackToActivity(new ChatPageNotifyInterface() {
            @Override
            public void loginStateChanged(int event) {
                notified.add("login " + event);
            }

            @Override
            public void unspeakState(boolean isRoomSilent) {
                notified.add("silent " + isRoomSilent);
            }

            @Override
            public void onClickPicture(String url) {
                notified.add("picture " + url);
            }

            @Override
            public void noticeNotify(String noticeMsg) {
                notified.add("notice " + noticeMsg);
            }
        });
        bridge.chatloginResponse(1);
        bridge.onReciveNotice("class start");
        bridge.onSelfUnspeakNotify("enable");
        // The looper is idled briefly before the check, in case the bridge posts its callbacks to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The order of the list follows the call order. onSelfUnspeakNotify("enable") is reported
        // as unspeakState(true).
        assertEquals("[login 1, notice class start, silent true]", notified.toString());
    }

    /** A stream message the student sent to the target ("" = everyone) that contains the text. */
    private String sentByStudent(String targetId, String text) {
        // The first STREAM entry from 1001 with a matching targetid and text is returned, or null
        // if there is none. A targetId of "" matches only messages sent to everyone, not one sent
        // to a specific user.
        for (Journal.Entry e : server.getJournal().posted(Journal.STREAM)) {
            if ("1001".equals(e.get("from")) && targetId.equals(e.get("targetid")) && e.get("message").contains(text)) {
                return e.get("message");
            }
        }
        return null;
    }

    private int drawnPaths() {
        // Counts only the paths painted in one fresh draw of the board, so strokes from earlier
        // calls are not counted twice.
        return shadowOf(drawBoard()).getPathPaintHistoryCount();
    }

    private Canvas drawBoard() {
        View board = fragment.scribbleView;
        // The board must already be laid out with a nonzero size, because Bitmap.createBitmap
        // rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        return canvas;
    }

    private void sendDoc(JSONObject command) throws Exception {
        // Every document command is wrapped as {"api":"onlineDoc","command":…} before it goes
        // through send.
        send(json("api", "onlineDoc", "command", command));
    }

    /** A stream message from the teacher to the student. */
    private void send(JSONObject message) throws Exception {
        // A uuid built from nanoTime gives each message its own id. The payload goes as a JSON
        // string in "message", not as a nested object.
        teacher.emit("stream", json("uuid", "9_" + System.nanoTime(), "mtype", "stream", "targetid", "1001",
                "save", "0", "message", message.toString()));
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            // Arguments are read as key and value pairs, and a trailing odd argument is ignored. A
            // key that is not a String fails the cast, and like a JSONException it comes out as an
            // IllegalStateException.
            for (int i = 0; i + 1 < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static IO.Options options() {
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection even when another Socket points at the
        // same host, and websocket is the only transport allowed.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        return options;
    }
}
