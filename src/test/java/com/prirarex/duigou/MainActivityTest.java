package com.prirarex.duigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.cytato.liveclass.ui.activity.ThreePartsClassRoomActivity;
import com.facebook.react.ReactApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void joinClassFromJavaScriptOpensTheClassRoom() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());

        // the JavaScript side's part: WCRManager.JoinClass({...})
        JSONObject classInfo = new JSONObject().put("teacherId", "7").put("classId", "1001").put("className", "Maths")
                .put("token", "tk").put("userId", "42").put("userName", "Li").put("courseId", "c1")
                .put("orgId", "o1").put("status", "begin");
        ((ReactApplication) main.getApplication()).getReactNativeHost().getReactApplicationContext()
                .callNativeMethod("WCRManager", "JoinClass", classInfo);

        Intent toClassRoom = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassRoomActivity.class.getName(), toClassRoom.getComponent().getClassName());
        assertEquals("42", new JSONObject(toClassRoom.getStringExtra("extra_data")).getJSONObject("NativeMap").getString("userId"));

        ClassRoomActivity classRoom = Robolectric.buildActivity(ClassRoomActivity.class, toClassRoom).setup().get();
        Intent toLiveClass = shadowOf(classRoom).getNextStartedActivity();
        assertEquals(ThreePartsClassRoomActivity.class.getName(), toLiveClass.getComponent().getClassName());
    }
}
