package com.cytato.liveclass.wrapper;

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

@RunWith(RobolectricTestRunner.class)
public class ChatViewWrapperTest {

    /** The chat page finished loading before the channel address was known: joining the channel enters the chat room. */
    @Test
    public void pageLoadedFirstEntersRoomOnceTheChannelIsJoined() {
        Application app = RuntimeEnvironment.getApplication();
        LiveClassManager.getInstance().initSDK(app);
        LiveClassManager.getInstance().setServerAddress(null);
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

        CustomWebView web = new CustomWebView(app);
        ChatViewWrapper chat = new ChatViewWrapper();
        chat.init(app, web, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        LiveClassManager.getInstance().setServerAddress("http://127.0.0.1:9");
        chat.enterRoom();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.ENTRY.enterRoom('{\"roomid\":\"c1\""));
    }
}
