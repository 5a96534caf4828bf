/*
 * Runs a whole student session against a local PlatformServer and prints each event as it arrives
 * instead of asserting. The steps go in order, each waiting on the printed lines: enter the room,
 * observe the view models' live data, connect teacher 7, show WCRPPTFragment in an activity,
 * create the zego player, then have the teacher send openDoc and join. Every callback and observer
 * goes through print, so the arrived list is the record that every wait checks. Cleanup releases
 * things in reverse order of creation.
 */
package com.cytato.livecore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.Json;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.WCRError;
import com.cytato.livecore.listener.WCRLaunchListener;
import com.cytato.livecore.manager.LiveCoreManager;
import com.cytato.livecore.ui.ppt.WCRPPTFragment;
import com.cytato.livecore.utils.UrlConfig;
import com.cytato.livecore.wrapper.IMediaCallback;
import com.cytato.livecore.wrapper.IMediaPlayer;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Socket;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/**
 * A host app's part with livecore, under Robolectric on the platform stand-in: init the SDK, enter
 * class c7 as student 42, show WCRPPTFragment, create a zego media player; teacher 7 (a socket.io
 * client) opens a document and joins. Prints what arrives. Not a test (surefire's default run skips
 * it); README: mvn -B -o test -Dtest=LiveCoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveCoreExample {

    /**
     * Copy-on-write because socket.io listeners and SDK callbacks may add lines from other threads
     * while idleUntil reads the list.
     */
    private final List<String> arrived = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer().start().pointAppHere();
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is initialised with the TEST environment before enterRoom is called.
        LiveCoreManager.getInstance().initSDK(app, UrlConfig.ENVIRONMENT_VARIABLE.TEST);

        LiveRoom room = LiveSDK.enterRoom(app, joinInfo(server.getBaseUrl()), new WCRLaunchListener() {
            public void onLaunchError(WCRError e) {
                print("launch error " + e.getCode());
            }

            public void onLaunchSuccess() {
                print("launch success");
            }
        });
        // Either outcome ends the wait; a launch error does not stop the run, so the later steps
        // print whatever they still get.
        idleUntil(() -> arrived.contains("launch success") || arrived.toString().contains("launch error"));
        // Observers are attached after launch and before the teacher joins, so they catch the
        // teacher's messages; LiveData also hands an observer its current value if one is set.
        show("StreamVM join", room.getStreamVM().getStreamJoinLiveData());
        show("StreamVM teacher state", room.getStreamVM().getTeacherStateLiveData());
        show("StreamVM addStream", room.getStreamVM().getStreamAddLiveData());
        show("DocListVM doc", room.getDocListVM().getDocCmdLiveData());
        show("UserStateVM authorize", room.getUserStateVM().getAuthorizeLiveData());

        // teacher 7 joins the class and shows what the room sends it
        Socket teacher = TestHelper.teacher(room.getWcrsdkContext().getChatConfig().getData(), "c7", "9", "7", "T", null);
        teacher.on("stream", args -> print("teacher got " + ((JSONObject) args[0]).optString("message")));
        teacher.connect();
        // Goes on once the server lists teacher 7 as a member of class c7.
        idleUntil(() -> server.members("c7").contains("7"));

        // setup() takes the activity through create, start and resume, so commitNow attaches the
        // fragment to a live view tree.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        WCRPPTFragment fragment = new WCRPPTFragment();
        fragment.setLiveRoom(room);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // 100 ms of looper time lets the fragment's WebView start its first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // This URL is printed again after openDoc, so the two lines show whether the document
        // changed the page.
        print("WCRPPTFragment shows " + shadowOf(webView(fragment.getView())).getLastLoadedUrl());

        IMediaPlayer player = room.initMediaPlayer(new FrameLayout(app), new FrameLayout(app), "zego", new IMediaCallback() {
            public void onLoginChannel(String uid, int code) {
                print("player: login " + uid + " " + code);
            }

            public void onPlaySucc(String url) {
                print("player: play " + url);
            }

            public void onPlayStop(int reason, String streamId) {
                print("player: play stop " + reason + " " + streamId);
            }

            public void onPublishSuccess(String url) {
                print("player: publish " + url);
            }

            public void onPublishStop(int reason, String streamId) {
                print("player: publish stop " + reason + " " + streamId);
            }
        });
        // The player's setup makes the room send addStream; the wait ends when any printed line,
        // from the teacher or from StreamVM, contains it.
        idleUntil(() -> arrived.toString().contains("addStream"));

        // docType 5 with a docUrl on the server; indexes 1 and 2 keep the two uuids apart.
        teacher.emit("stream", stream(1, "{\"api\":\"onlineDoc\",\"command\":{\"cmd\":\"openDoc\",\"docID\":\"d1\",\"docType\":5,\"docUrl\":\""
                + server.getBaseUrl() + "/page/doc?docID=d1\"}}"));
        teacher.emit("stream", stream(2, "{\"api\":\"join\",\"actorId\":\"7\",\"streamService\":\"zego\"}"));
        // The fragment's URL is printed a second time only after the join has reached StreamVM.
        idleUntil(() -> arrived.toString().contains("StreamVM join"));
        print("WCRPPTFragment shows " + shadowOf(webView(fragment.getView())).getLastLoadedUrl());

        // Released in reverse order of creation: player, room, activity, teacher socket, then the
        // server.
        player.destroy();
        room.leaveRoom();
        host.pause().stop().destroy();
        teacher.disconnect();
        server.stop();
    }

    /**
     * Stores the line for the waits and echoes it to stdout.
     */
    private void print(String line) {
        arrived.add(line);
        System.out.println(line);
    }

    /** Prints each value the view model's live data gets. */
    private <T> void show(final String name, LiveData<T> liveData) {
        // observeForever needs no lifecycle owner, and the observer is not removed, so it prints
        // for the rest of the run.
        liveData.observeForever(new Observer<T>() {
            public void onChanged(@Nullable T value) {
                print(name + ": " + new GsonBuilder().disableHtmlEscaping().create().toJson(value));
            }
        });
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Student 42 in class c7 of teacher 7, as a host app gets it from its own server. */
    private static WCRClassJoinInfo joinInfo(String base) {
        // Parsed by the SDK's own Json helper from the JSON a host would receive; waitingDocument
        // points at the server's /page/waiting.
        return Json.get().toObject("{\"user\":{\"userId\":\"42\",\"userName\":\"Student\",\"userRole\":\"student\",\"userToken\":\"tok\"},"
                + "\"classInfo\":{\"classID\":\"c7\",\"classTitle\":\"Math\",\"classtype\":2,\"classState\":\"CLASS_ONGOING\","
                + "\"teacherID\":\"7\",\"institutionID\":\"9\",\"schedualStartTime\":\"2024-05-06 09:00\","
                + "\"schedualEndTime\":\"2024-05-06 09:45\",\"waitingDocument\":\"" + base + "/page/waiting\"}}", WCRClassJoinInfo.class);
    }

    /** A teacher's message to the class as its client sends it. */
    private static JSONObject stream(int index, String message) throws Exception {
        // The uuid joins sender, index and current time, so the two messages of the run differ;
        // the empty targetid addresses the whole class.
        return new JSONObject().put("uuid", "7_teacher_" + index + "_" + System.currentTimeMillis()).put("index", index)
                .put("mtype", "stream").put("targetid", "").put("message", message).put("save", "0");
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // On timeout the loop just ends without failing; each round gives 50 ms of looper time,
        // then sleeps 10 ms so network threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
