/*
 * Tests the app's start and the calls that its JavaScript side makes into native code, with
 * Robolectric as host. Before each test, MainActivity is started; it shows a splash and hands the
 * application to the live-class manager. The JavaScript side is played by calling native methods
 * on the React context. joinClass drives WCRManager.JoinClass and builds the ClassRoomActivity
 * that the call starts. That activity's next started activity shows where a join leads: the live
 * class for status begin, the replay for end, and nothing for a refused user id or a missing
 * field.
 */
package com.prirarex.duigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cytato.liveclass.interfaces.external.CommonClassRoom;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.ui.activity.PlayBackVideoActivity;
import com.cytato.liveclass.ui.activity.ThreePartsClassRoomActivity;
import com.facebook.react.ReactApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new activity is built before each test, so no test sees another test's screen.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        // setup runs the activity through create, start and resume, so the splash is already up
        // when it returns.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash must be showing at first, or hiding it would prove nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getApplication(), LiveClassManager.getInstance().getContext());
    }

    /** The JavaScript side's WCRManager.JoinClass({...}); gives the ClassRoomActivity it opens. */
    private ClassRoomActivity joinClass(JSONObject classInfo) {
        // joinRoom drops a join within 1 s of the one before
        ReflectionHelpers.setStaticField(CommonClassRoom.class, "lastClickTime", 0L);
        ((ReactApplication) main.getApplication()).getReactNativeHost().getReactApplicationContext()
                .callNativeMethod("WCRManager", "JoinClass", classInfo);
        // getNextStartedActivity also takes the intent off the queue, so each join's intent is
        // read once.
        Intent toClassRoom = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassRoomActivity.class.getName(), toClassRoom.getComponent().getClassName());
        // The activity is built from the started intent, so it receives the class info that the
        // join put in.
        return Robolectric.buildActivity(ClassRoomActivity.class, toClassRoom).setup().get();
    }

    /**
     * Gives every field that JoinClass is given here, with only the user id and the status varying
     * between tests.
     */
    private static JSONObject classInfo(String userId, String status) throws Exception {
        return new JSONObject().put("teacherId", "7").put("classId", "1001").put("className", "Maths")
                .put("token", "tk").put("userId", userId).put("userName", "Li").put("courseId", "c1")
                .put("orgId", "o1").put("status", status);
    }

    @Test
    public void theJavaScriptSideHidesTheSplash() {
        ((ReactApplication) main.getApplication()).getReactNativeHost().getReactApplicationContext()
                .callNativeMethod("SplashScreen", "hide");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void joinClassOpensTheLiveClassOrTheReplay() throws Exception {
        Intent toLiveClass = shadowOf(joinClass(classInfo("42", "begin"))).getNextStartedActivity();
        assertEquals(ThreePartsClassRoomActivity.class.getName(), toLiveClass.getComponent().getClassName());
        // The same user joins again with status end, and the replay screen opens in place of the
        // live class.
        Intent toReplay = shadowOf(joinClass(classInfo("42", "end"))).getNextStartedActivity();
        assertEquals(PlayBackVideoActivity.class.getName(), toReplay.getComponent().getClassName());
    }

    @Test
    public void invalidUserIdShowsAToastAndOpensNothing() throws Exception {
        // Both ids must be refused with the same toast, and nothing may be started for either.
        for (String userId : new String[]{"0", "01"}) {
            ClassRoomActivity classRoom = joinClass(classInfo(userId, "begin"));
            assertEquals("用户ID不合法", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(classRoom).getNextStartedActivity());
            // The toast is cleared so the next round's check sees only its own toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void mapMissingAFieldLeavesTheLaunchScreen() throws Exception {
        JSONObject classInfo = classInfo("42", "begin");
        classInfo.remove("orgId");
        ClassRoomActivity classRoom = joinClass(classInfo);
        assertNull(shadowOf(classRoom).getNextStartedActivity());
        // The class room activity stays open and does not finish, even though nothing was started.
        assertFalse(classRoom.isFinishing());
    }
}
