/*
 * Checks that MsgChannelWrapper.enterRoom, given a class c1 join for student 1001 against a local
 * PlatformServer, fetches the channel address, stores it on LiveClassManager and joins the
 * channel. The test fills the LiveClassManager singleton before calling enterRoom, then pumps the
 * main looper until the join listener answers. tearDown leaves the room before it stops the
 * server.
 */
package com.cytato.liveclass.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.UrlConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import platform.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MsgChannelWrapperTest {
    private PlatformServer server;
    private MsgChannelWrapper wrapper;

    @After
    public void tearDown() {
        // wrapper is null when the test failed before creating it; leaving first lets the wrapper
        // close its channel while the server still answers.
        if (wrapper != null) wrapper.leaveRoom();
        if (server != null) server.stop();
    }

    @Test
    public void enterRoomGetsTheChannelAddressAndJoins() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        // Re-reads the configured addresses so the URLs follow the server that pointAppHere just
        // set up.
        UrlConfig.RELOAD();
        Application app = RuntimeEnvironment.getApplication();
        LiveClassManager.getInstance().initSDK(app);

        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("1001");
        user.setUserName("Ann");
        user.setUserRole("student");
        user.setUserToken("tk");
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c1");
        classInfo.setInstitutionID("7");
        classInfo.setTeacherID("t1");
        classInfo.setCourseId("k1");
        classInfo.setClassState(ClassStatus.CLASS_ONGOING);
        info.setUser(user);
        info.setClassInfo(classInfo);
        // Set before enterRoom so code that reads LiveClassManager sees class c1 and student 1001.
        LiveClassManager.getInstance().setClassInfo(info);

        // Stays null until OnResult runs, which lets the loop below tell "no answer yet" apart
        // from a failed join.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        wrapper = new MsgChannelWrapper();
        wrapper.enterRoom(app, info, new View(app), new MsgChannelWrapper.joinResultListener() {
            @Override
            public void OnResult(boolean isSuccess) {
                result.set(isSuccess);
            }
        });

        // The join goes over the network, so the loop runs posted main-looper work and sleeps 20
        // ms between checks, for at most 20 s; on timeout result is still null and the first
        // assertion fails.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Boolean.TRUE, result.get());
        // The address stored on LiveClassManager must be exactly the one the server hands out.
        assertEquals(server.getChannelUrl(), LiveClassManager.getInstance().getServerAddress());
        assertTrue(server.members("c1").contains("1001"));
    }
}
