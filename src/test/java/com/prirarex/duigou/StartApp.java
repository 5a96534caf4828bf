package com.prirarex.duigou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import platform.stub.PlatformServer;

/**
 * The app's start under Robolectric (its host) on the platform stand-in: MainActivity through the
 * Application, then the JavaScript side's WCRManager.JoinClass, then every screen that opens.
 * Not a test (surefire's default run skips it); README: mvn -B -o test -Dtest=StartApp -Dstatus=begin|end
 * (also -DuserId=..).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The defaults are status begin and user id 1001 when no property is given.
        String status = System.getProperty("status", "begin");
        String userId = System.getProperty("userId", "1001");
        PlatformServer server = new PlatformServer().start().pointAppHere();
        if ("end".equals(status)) {
            // A recording is added only for the replay path, under the class id c1 used in the
            // join below.
            server.addRecording("c1", 90);
        }
        System.out.println("platform stand-in at " + server.getBaseUrl());
        // the device is on wifi; the user allows storage, camera and microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected wifi network, so the app sees itself as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // screen is reassigned to each activity that is started below, and ends as the last one.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        // getLatestDialog returns null when no dialog was ever shown, hence the null check.
        print(screen, " (splash " + (splash != null && splash.isShowing() ? "showing" : "not showing") + ")");

        // the JavaScript side's part: SplashScreen.hide(), then WCRManager.JoinClass({...})
        System.out.println("JavaScript: SplashScreen.hide()");
        ((ReactApplication) screen.getApplication()).getReactNativeHost().getReactApplicationContext()
                .callNativeMethod("SplashScreen", "hide");
        // The same splash dialog is checked again after hide.
        System.out.println("splash " + (splash != null && splash.isShowing() ? "showing" : "hidden"));
        JSONObject classInfo = new JSONObject().put("teacherId", "t1").put("classId", "c1").put("className", "Maths")
                .put("token", "tk").put("userId", userId).put("userName", "Ann").put("courseId", "k1")
                .put("orgId", "7").put("status", status);
        System.out.println("JavaScript: WCRManager.JoinClass(" + classInfo + ")");
        ((ReactApplication) screen.getApplication()).getReactNativeHost().getReactApplicationContext()
                .callNativeMethod("WCRManager", "JoinClass", classInfo);

        // Keeps the last screen's controller so that screen can be torn down once the chain ends.
        ActivityController<?> controller = null;
        Intent next;
        // Each round builds the activity that the current screen started and makes it the screen,
        // so the chain is followed until a screen starts nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
            screen = (Activity) controller.get();
            // until the screen is in the class's message channel on the stand-in (at most 20 s)
            long end = System.currentTimeMillis() + 20000;
            // No wait is made for ClassRoomActivity, and for the other screens the wait ends once
            // the user is a member of c1; a screen that never joins takes the full 20 s.
            while (!(screen instanceof ClassRoomActivity) && !server.members("c1").contains(userId)
                    && System.currentTimeMillis() < end) {
                // idleFor moves the looper's clock on by 10 ms and runs what is due, and the sleep
                // gives background threads real time to work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
            // Another 500 ms of looper time lets updates posted after the join reach the views
            // before they are printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            print(screen, "");
        }
        // Only the latest toast is printed, if one was shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Prints the screen's activity and the texts its shown views hold. */
    private static void print(Activity screen, String note) {
        System.out.println("screen: " + screen.getClass().getName() + note);
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden view or a view under a hidden ancestor, so the whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view with an id is printed as its entry name, such as title for R.id.title,
            // followed by a colon; a view with no id is printed bare.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("  " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
