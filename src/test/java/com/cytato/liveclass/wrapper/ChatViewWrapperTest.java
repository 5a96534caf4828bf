package com.cytato.liveclass.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.widget.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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

    /** The chat page of class c1 on a known channel address, loaded or not yet; counts its room entries. */
    private CustomWebView chatPage(boolean loaded) {
        Application app = RuntimeEnvironment.getApplication();
        LiveClassManager.getInstance().initSDK(app);
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        info.setUser(new WCRClassJoinInfo.User());
        info.getUser().setUserId("1001");
        info.getUser().setUserName("Ann");
        info.setClassInfo(new WCRClassJoinInfo.ClassInfo());
        info.getClassInfo().setClassID("c1");
        info.getClassInfo().setInstitutionID("7");
        info.getClassInfo().setCourseId("k1");
        info.getClassInfo().setClassState(ClassStatus.CLASS_ONGOING);
        LiveClassManager.getInstance().setClassInfo(info);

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
