/*
 * Runs MsgChannelManager against a local PlatformServer. channelAddress asks the server for the
 * channel address with a Volley GET; each test then init()s the manager on that address and joins
 * class c42 as student u1, and in the first test a socket.io teacher client sends on the channel.
 * Volley answers are delivered on the Robolectric main looper, which runs only when the test idles
 * it, so every wait is an idleUntil loop or a manual looper loop. That same control lets two tests
 * leave while a join or leave answer is still queued. tearDown unregisters the listener,
 * uninit()s, clears the class info and stops the server, so the singleton starts each test empty.
 */
package com.cytato.liveclass.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static platform.stub.TestHelper.idleUntil;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytato.liveclass.entity.ChatConfig;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.UrlConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;
import platform.stub.Journal;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/** A student joins a class through MsgChannelManager on the platform stand-in; a teacher client talks to it. */
@RunWith(RobolectricTestRunner.class)
public class MsgChannelManagerTest {

    private PlatformServer server;
    private Socket teacher;
    /**
     * Every payload delivered to listener for the "Stream" type, in arrival order;
     * idleUntilReceived polls it.
     */
    private final List<String> received = new ArrayList<>();
    private final MsgChannelManager.RecvListener listener = new MsgChannelManager.RecvListener() {
        @Override
        public void onReceive(String data) {
            received.add(data);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        UrlConfig.RELOAD();
        LiveClassManager.getInstance().initSDK(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // MsgChannelManager is reached through getInstance, so this listener is removed before the
        // next test can see its traffic.
        MsgChannelManager.getInstance().unRegisteMsgListener("Stream", listener);
        MsgChannelManager.getInstance().uninit();
        // joinInfo() stores the class info in LiveClassManager; null clears it for the next test.
        LiveClassManager.getInstance().setClassInfo(null);
        if (teacher != null) teacher.disconnect();
        server.stop();
        UrlConfig.RELOAD();
    }

    @Test
    public void teacherStreamReachesStreamListener() throws Exception {
        WCRClassJoinInfo info = joinInfo();
        String address = channelAddress();
        MsgChannelManager mcm = MsgChannelManager.getInstance();
        // The test stops here if init refuses the address.
        assertTrue(mcm.init(address));
        mcm.registeMsgListener("Stream", listener);
        final MsgResultBase[] joined = new MsgResultBase[1];
        mcm.joinRoom(info, new MsgChannelManager.JoinListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                joined[0] = result;
            }
        });
        // The join answer arrives on the main looper, so idleUntil keeps running it until the
        // callback fills joined[0].
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return joined[0] != null;
            }
        });
        assertTrue(joined[0].isSuccess());
        // Besides answering, a join sends the server a beacon with opt channel_join and lid c42,
        // awaited here for up to 10 s.
        assertNotNull(server.getJournal().await(Journal.BEACON, 10000, "opt", "channel_join", "lid", "c42"));

        // socket.io calls acks on its own threads, so they go into a blocking queue that the test
        // polls with a timeout.
        final BlockingQueue<Object> acks = new LinkedBlockingQueue<>();
        teacher = TestHelper.teacher(address, "c42", "7", "t1", "Teacher", new Ack() {
            @Override
            public void call(Object... ack) {
                acks.add(ack[0]);
            }
        }).connect();
        // The teacher's join ack must arrive within 20 s before the student can expect the
        // teacher-join notice.
        assertNotNull("teacher joined", acks.poll(20, TimeUnit.SECONDS));
        // The channel tells the student about the teacher with a teacherstate join message, which
        // is delivered to the "Stream" listener.
        idleUntilReceived("{\"api\":\"teacherstate\",\"type\":\"join\"}");

        // This exact string is the payload the student's listener must receive.
        String command = "{\"api\":\"onlineTest\",\"command\":{\"id\":\"q1\",\"cmd\":\"start\"}}";
        // targetid u1 addresses the student directly; the uuid and index 1 identify this stream
        // message.
        teacher.emit("stream", new JSONObject().put("uuid", "t1_teacher_1_1").put("index", 1).put("mtype", "stream")
                .put("targetid", "u1").put("message", command).put("save", "0"), new Ack() {
            @Override
            public void call(Object... args) {
                // An ack without arguments is queued as an empty string so the poll still sees it.
                acks.add(args.length > 0 ? args[0] : "");
            }
        });
        assertNotNull("stream acked", acks.poll(20, TimeUnit.SECONDS));
        idleUntilReceived(command);
    }

    /** Leaving after the channel took the student in, before its join answer is handled: the answer is dropped. */
    @Test
    public void leavingBeforeTheJoinAnswerIsHandled() throws Exception {
        WCRClassJoinInfo info = joinInfo();
        MsgChannelManager mcm = MsgChannelManager.getInstance();
        assertTrue(mcm.init(channelAddress()));
        final MsgResultBase[] joined = new MsgResultBase[1];
        mcm.joinRoom(info, new MsgChannelManager.JoinListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                joined[0] = result;
            }
        });
        // the main looper runs a task at a time until the channel took the student in, then its answer waits there
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!server.members("c42").contains("u1")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Running single tasks instead of idle() stops the looper from draining the join
            // answer together with the steps that led to membership.
            if (main.isIdle()) Thread.sleep(1); else main.runOneTask();
        }
        // The 300 ms pause lets the join answer reach the client and queue on the looper before
        // leaving, so a queued answer, not an unsent one, is what gets dropped.
        Thread.sleep(300);
        mcm.leaveRoom();
        mcm.uninit();
        // Draining the looper after leaveRoom and uninit would run the queued answer; joined[0]
        // staying null shows that it was discarded.
        main.idle();
        assertNull(joined[0]);
    }

    /** Once the channel answered the leave, a new join is not refused as "already joined". */
    @Test
    public void joiningAgainAfterLeaving() throws Exception {
        WCRClassJoinInfo info = joinInfo();
        MsgChannelManager mcm = MsgChannelManager.getInstance();
        assertTrue(mcm.init(channelAddress()));
        final List<MsgResultBase> answers = new ArrayList<>();
        MsgChannelManager.JoinListener join = new MsgChannelManager.JoinListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                answers.add(result);
            }
        };
        mcm.joinRoom(info, join);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answers.size() == 1;
            }
        });
        mcm.leaveRoom();
        // Leaving is complete on the server once it no longer lists u1 in c42; the sleep and idle
        // that follow let the leave answer arrive and be handled.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !server.members("c42").contains("u1");
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The second join must be accepted, and its answer, the second entry in answers, must be a
        // success.
        assertTrue(mcm.joinRoom(info, join));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answers.size() == 2;
            }
        });
        assertTrue(answers.get(1).isSuccess());
    }

    /**
     * Fills the class and user fields that the join and the beacon use, and also stores the info
     * in LiveClassManager, which tearDown clears.
     */
    private static WCRClassJoinInfo joinInfo() {
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c42");
        classInfo.setTeacherID("t1");
        classInfo.setInstitutionID("7");
        classInfo.setClasstype(2);
        classInfo.setCourseId("course9");
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("u1");
        user.setUserName("Student");
        user.setUserRole("student");
        user.setUserToken("tok");
        info.setClassInfo(classInfo);
        info.setUser(user);
        LiveClassManager.getInstance().setClassInfo(info);
        return info;
    }

    /** The channel address, asked for as MsgChannelWrapper asks for it. */
    private String channelAddress() throws Exception {
        final ChatConfig[] config = new ChatConfig[1];
        // The values 7, 2 and c42 match joinInfo's institution id, class type and class id; sign
        // is sent as "0".
        Map<String, String> params = new HashMap<>();
        params.put("i", "7");
        params.put("t", "2");
        params.put("l", "c42");
        params.put("sign", "0");
        // The error listener does nothing, so a failed request shows up only as idleUntil timing
        // out.
        RequestManager.executeRequest(Request.Method.GET, CloudConfigManager.getInstance().getChannelAddres(),
                ChatConfig.class, params, new Response.Listener<ChatConfig>() {
                    @Override
                    public void onResponse(ChatConfig response) {
                        config[0] = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, this);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return config[0] != null;
            }
        });
        // Status 1 is the answer the test requires; getData then holds the address that init is
        // given.
        assertEquals(1, config[0].getStatus());
        return config[0].getData();
    }

    /**
     * Drives the main looper until the exact string has been delivered to the Stream listener.
     */
    private void idleUntilReceived(final String message) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received.contains(message);
            }
        });
    }
}
