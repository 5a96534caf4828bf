/*
 * Drives LiveSDK.enterRoom for student u1 in class c7 against a local PlatformServer and checks
 * its error codes and a full message round trip with a teacher socket. setUp initialises
 * LiveCoreManager for each test, and listener writes the launch error or success into one-element
 * arrays that the waits poll. The round-trip test checks outgoing traffic through the server's
 * Journal and incoming traffic through the room's view models. tearDown resets the channel
 * manager, report join info, SDK and URL config that the tests change.
 */
package com.cytato.livecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static platform.stub.TestHelper.idleUntil;

import android.app.Application;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.WCRError;
import com.cytato.livecore.listener.WCRLaunchListener;
import com.cytato.livecore.manager.LiveCoreManager;
import com.cytato.livecore.manager.MsgChannelManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.utils.UrlConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import platform.stub.Journal;
import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/** A host app enters a class on the platform stand-in through LiveSDK; a teacher client talks to it. */
@RunWith(RobolectricTestRunner.class)
public class LiveSDKTest {

    private PlatformServer server;
    private Socket teacher;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-element arrays let the anonymous listener below write results that the tests then read.
     */
    private final WCRError[] error = new WCRError[1];
    private final boolean[] launched = new boolean[1];
    private final WCRLaunchListener listener = new WCRLaunchListener() {
        @Override
        public void onLaunchError(WCRError e) {
            error[0] = e;
        }

        @Override
        public void onLaunchSuccess() {
            launched[0] = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        LiveCoreManager.getInstance().initSDK(app, UrlConfig.ENVIRONMENT_VARIABLE.TEST);
    }

    @After
    public void tearDown() {
        // The teacher socket exists only in the round-trip test.
        if (teacher != null) teacher.disconnect();
        MsgChannelManager.getInstance().uninit();
        ReportManager.setJoinInfo(null);
        LiveCoreManager.getInstance().releaseSDK();
        server.stop();
        // Re-reads the URL config, which a test may have changed through the wcr.server property.
        UrlConfig.RELOAD();
    }

    @Test
    public void nullJoinInfoGivesErrorMinus6() {
        // enterRoom still returns a room for null join info; error[0] is read with no looper
        // idling, so the -6 is reported during the call itself.
        assertNotNull(LiveSDK.enterRoom(app, null, listener));
        assertEquals(-6, error[0].getCode());
    }

    @Test
    public void unreachableServerGivesLaunchError() throws Exception {
        // Port 1 on loopback refuses the connection; RELOAD makes UrlConfig pick up the new
        // property.
        System.setProperty("wcr.server", "http://127.0.0.1:1");
        UrlConfig.RELOAD();
        try {
            LiveSDK.enterRoom(app, joinInfo(), listener);
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return error[0] != null;
                }
            });
        } finally {
            // Restored in finally so a timeout in the wait still leaves the address on the server
            // for tearDown; the expected code for the refused connection is -1.
            server.pointAppHere();
            UrlConfig.RELOAD();
        }
        assertEquals(-1, error[0].getCode());
    }

    @Test
    public void enteringAgainWithoutLeavingGivesLaunchError() throws Exception {
        LiveSDK.enterRoom(app, joinInfo(), listener);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return launched[0];
            }
        });
        // Cleared so the assertion below proves that the second entry, made without leaving,
        // reported no success, only error -2.
        launched[0] = false;
        LiveSDK.enterRoom(app, joinInfo(), listener);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return error[0] != null;
            }
        });
        assertEquals(-2, error[0].getCode());
        assertEquals(false, launched[0]);
    }

    @Test
    public void channelRefusingTheUserGivesLaunchError() throws Exception {
        WCRClassJoinInfo info = joinInfo();
        // With an empty token the channel refuses the join, and the code is -2, the same one a
        // second entry gets.
        info.getUser().setUserToken("");
        LiveSDK.enterRoom(app, info, listener);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return error[0] != null;
            }
        });
        assertEquals(-2, error[0].getCode());
    }

    @Test
    public void enterRoomRoutesTeacherMessagesAndLeaves() throws Exception {
        final LiveRoom room = LiveSDK.enterRoom(app, joinInfo(), listener);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return launched[0];
            }
        });
        // u1 is now a member of c7 on the server; Journal.await waits up to 10 s for u1's stream
        // message addressed to t1.
        assertTrue(server.members("c7").contains("u1"));
        final Journal journal = server.getJournal();
        assertNotNull("join sent to the teacher", journal.await(Journal.STREAM, 10000, "from", "u1", "targetid", "t1"));

        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // the join ack and leave_room events go to events
        Ack toEvents = new Ack() {
            @Override
            public void call(Object... args) {
                events.add(args[0]);
            }
        };
        teacher = TestHelper.teacher(room.getWcrsdkContext().getChatConfig().getData(), "c7", "9", "t1", "Teacher", toEvents);
        teacher.on("leave_room", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                toEvents.call(args);
            }
        });
        teacher.connect();
        // The first event is the join answer, whose code 0 means the teacher joined.
        assertEquals(0, ((JSONObject) events.poll(20, TimeUnit.SECONDS)).getInt("code"));
        // Both messages go to the whole class through the empty targetid; the wait below needs
        // both live data values to be set.
        teacher.emit("stream", stream("{\"api\":\"onlineDoc\",\"command\":{\"cmd\":\"openDoc\",\"docID\":\"d1\",\"docType\":4,\"docUrl\":\"u\"}}"));
        teacher.emit("stream", stream("{\"api\":\"join\",\"actorId\":\"t1\",\"streamService\":\"agora\"}"));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return room.getStreamVM().getStreamJoinLiveData().getValue() != null
                        && room.getDocListVM().getDocCmdLiveData().getValue() != null;
            }
        });
        assertEquals("d1", room.getDocListVM().getDocCmdLiveData().getValue().getDocID());
        assertEquals("agora", room.getStreamVM().getStreamJoinLiveData().getValue().getStreamService());
        assertEquals("join", room.getStreamVM().getTeacherStateLiveData().getValue());
        // The room reports the received join as a beacon with opt msg_recv and subopt join.
        assertNotNull("msg_recv beacon", journal.await(Journal.BEACON, 10000, "opt", "msg_recv", "subopt", "join"));

        // With timeout 0, await only checks entries already recorded, so idleUntil repeats it; the
        // empty targetid means addStream went to the whole class.
        room.sendAddStream("agora");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return journal.await(Journal.STREAM, 0, "from", "u1", "targetid", "") != null;
            }
        });
        JSONObject add = new JSONObject(journal.await(Journal.STREAM, 0, "from", "u1", "targetid", "").get("message"));
        assertEquals("addStream", add.getString("api"));
        // The first stream that u1 adds is named "u1_1".
        assertEquals("u1_1", add.getString("streamUrl"));

        room.leaveRoom();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !server.members("c7").contains("u1");
            }
        });
        // The next queued event is leave_room, naming u1 as the user who left.
        assertEquals("u1", ((JSONObject) events.poll(20, TimeUnit.SECONDS)).getString("userid"));
    }

    private static WCRClassJoinInfo joinInfo() {
        WCRClassJoinInfo.ClassInfo classInfo = new WCRClassJoinInfo.ClassInfo();
        classInfo.setClassID("c7");
        classInfo.setTeacherID("t1");
        classInfo.setInstitutionID("9");
        classInfo.setClasstype(2);
        classInfo.setClassState(ClassStatus.CLASS_ONGOING);
        WCRClassJoinInfo.User user = new WCRClassJoinInfo.User();
        user.setUserId("u1");
        user.setUserName("Student");
        user.setUserRole("1");
        user.setUserToken("tok");
        WCRClassJoinInfo info = new WCRClassJoinInfo();
        info.setClassInfo(classInfo);
        info.setUser(user);
        return info;
    }

    /**
     * Static, so it keeps counting across the tests of this class and each message gets a new
     * index.
     */
    private static int index;

    private static JSONObject stream(String message) throws Exception {
        index++;
        // The uuid joins sender, index and time, so it differs from every earlier message and
        // de-duplication by uuid lets it through.
        return new JSONObject().put("uuid", "t1_teacher_" + index + "_" + System.currentTimeMillis()).put("index", index)
                .put("mtype", "stream").put("targetid", "").put("message", message).put("save", "0");
    }
}
