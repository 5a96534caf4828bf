package com.cytato.liveclass.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.widget.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatViewWrapperTest {

    private final List<String> entered = new ArrayList<>();
    private final ChatViewWrapper chat = new ChatViewWrapper();

    /** The page finished loading after the channel address came: joining the channel enters the chat room, once. */
    @Test
    public void pageLoadedFirstEntersRoomOnceTheChannelIsJoined() {
        chatPage(true);
        assertEquals(0, entered.size());
        chat.enterRoom();
        assertEquals(1, entered.size());
        assertTrue(entered.get(0).contains("window.ENTRY.enterRoom('{\"roomid\":\"c1\""));
    }

    /** The channel was joined before the page finished loading: the page enters the room when it has loaded. */
    @Test
    public void joinBeforeThePageLoadedEntersOnceItHas() {
        CustomWebView web = chatPage(false);
        chat.enterRoom();
        assertEquals(0, entered.size());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, entered.size());
    }

    /** A 500 from the page host: a failing script leaves the chat page, the failing page itself moves to the backup host. */
    @Test
    public void onlyThePageItselfMovesToTheBackupHostOnA500() {
        CustomWebView web = chatPage(true);
        String page = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse error = new WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error", null, null);
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request("https://client.cytato.com/chat/app.js", false), error);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request("https://client.cytato.com/chat?clienttype=app", true), error);
        assertEquals("https://aly-client.cytato.com/chat?clienttype=app", shadowOf(web).getLastLoadedUrl());
    }

    /** A GET of the url, for the page itself (main frame) or one of its resources. */
    public static WebResourceRequest request(final String url, final boolean page) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Class c1 of teacher t1 for student 1001, Ann, set on the live class SDK; also for the other wrapper tests. */
    static Application joinClassC1() {
        Application app = RuntimeEnvironment.getApplication();
        LiveClassManager.getInstance().initSDK(app);
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        info.setUser(new WCRClassJoinInfo.User());
        info.getUser().setUserId("1001");
        info.getUser().setUserName("Ann");
        info.setClassInfo(new WCRClassJoinInfo.ClassInfo());
        info.getClassInfo().setClassID("c1");
        info.getClassInfo().setInstitutionID("7");
        info.getClassInfo().setTeacherID("t1");
        info.getClassInfo().setCourseId("k1");
        info.getClassInfo().setClassState(ClassStatus.CLASS_ONGOING);
        LiveClassManager.getInstance().setClassInfo(info);
        return app;
    }

    /** The chat page of class c1 on a known channel address, loaded or not yet; counts its room entries. */
    private CustomWebView chatPage(boolean loaded) {
        Application app = joinClassC1();

        CustomWebView web = new CustomWebView(app) {
            @Override
            public void loadUrl(String url) {
                if (url.contains("window.ENTRY.enterRoom(")) entered.add(url);
                super.loadUrl(url);
            }
        };
        chat.init(app, web, null);
        LiveClassManager.getInstance().setServerAddress("http://127.0.0.1:9");
        if (loaded) {
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        }
        return web;
    }
}
