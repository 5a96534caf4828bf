/*
 * Opens PlayBackVideoActivity directly with a "joinInfo" extra for ended class c1, using a fresh
 * PlatformServer and a connected Wi-Fi network set on the shadow ConnectivityManager. It checks
 * the title text and the replay view that the layout binds. It then clears LiveClassManager's
 * class info and recreates the screen, expecting the screen to stay open and the manager to hold
 * c1 again.
 */
package com.cytato.liveclass.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.UrlConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import platform.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlayBackVideoActivityLayoutTest {
    /**
     * A server per test, created inside the test itself. That is why tearDown checks for null.
     */
    private PlatformServer server;
    private ActivityController<PlayBackVideoActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // The activity is destroyed before the server stops, so it is no longer running when its
        // server goes away.
        if (server != null) server.stop();
    }

    /**
     * The replay layout binds through the checked-in binding, and a recreated screen gets
     * "joinInfo" back from its saved state instead of closing.
     */
    @Test
    public void layoutBindsAndJoinInfoSurvivesRecreation() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        // The order matters: the server is started, UrlConfig is reloaded, and only then is the
        // SDK initialised.
        UrlConfig.RELOAD();
        LiveClassManager.getInstance().initSDK(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set on the shadow, so the screen opens without the
        // mobile-data case.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("1001");
        user.setUserName("Ann");
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c1");
        classInfo.setInstitutionID("7");
        classInfo.setCourseId("k1");
        classInfo.setClassTitle("Maths");
        classInfo.setClassState(ClassStatus.CLASS_OVER);
        info.setUser(user);
        info.setClassInfo(classInfo);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackVideoActivity.class);
        // The intent is built by hand and skips joinRoom. The "joinInfo" key is the one the
        // recreated screen reads back.
        intent.putExtra("joinInfo", info);
        controller = Robolectric.buildActivity(PlayBackVideoActivity.class, intent).setup();
        // With CLASS_OVER the title is the state text, then " | ", then the class title.
        assertEquals("已下课 | Maths", controller.get().courseTitleTV.getText().toString());
        assertNotNull(controller.get().replayVideoViewNew);

        // Clearing the manager means that after recreate, c1 can only come back through the
        // activity itself.
        LiveClassManager.getInstance().setClassInfo(null);
        controller.recreate();
        // Runs the work posted during recreation before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
        assertEquals("c1", LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID());
    }
}
