/*
 * Feeds stream messages straight into MsgChannelManager.dealMainLoopOnMsg with chosen uuids and
 * unixtime values, then compares what reaches the "Stream" listener. init gets an unreachable
 * loopback address, so only the injected messages arrive. The singleton is uninit after each test
 * so that listeners and cache do not carry over.
 */
package com.cytato.livecore.manager;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stream messages are de-duplicated by uuid within the 3-minute cache window, which then forgets them. */
@RunWith(RobolectricTestRunner.class)
public class MsgChannelManagerTest {

    private final List<String> received = new ArrayList<>();
    private final MsgChannelManager.RecvListener listener = new MsgChannelManager.RecvListener() {
        @Override
        public void onReceive(String data) {
            received.add(data);
        }
    };

    @After
    public void tearDown() {
        MsgChannelManager.getInstance().uninit();
    }

    @Test
    public void repeatDroppedWithinWindowAndForgottenAfter() {
        MsgChannelManager mcm = MsgChannelManager.getInstance();
        mcm.init("http://127.0.0.1:1");
        mcm.registeMsgListener("Stream", listener);
        // Trace: a at 1000000 passes; a at 1000001 is one unit later, inside the window, and is
        // dropped; b at 1200000 passes; a at 1200001 is 200001 later, past the window, and passes
        // again.
        stream(mcm, "a", 1000000, "m1");
        stream(mcm, "a", 1000001, "m1 again");
        stream(mcm, "b", 1200000, "m2");
        stream(mcm, "a", 1200001, "m1 late");
        assertEquals(Arrays.asList("m1", "m2", "m1 late"), received);
    }

    @Test
    public void staleEntriesAreDroppedWhileOthersRemain() {
        MsgChannelManager mcm = MsgChannelManager.getInstance();
        mcm.init("http://127.0.0.1:1");
        mcm.registeMsgListener("Stream", listener);
        stream(mcm, "x", 1000000, "m1");
        stream(mcm, "y", 1000001, "m2");
        // z comes 200002 after x and 200001 after y; x at 1200003 then passes again, so its old
        // entry was no longer held.
        stream(mcm, "z", 1200002, "m3");
        stream(mcm, "x", 1200003, "m1 late");
        assertEquals(Arrays.asList("m1", "m2", "m3", "m1 late"), received);
    }

    private static void stream(MsgChannelManager mcm, String uuid, long unixtime, String message) {
        // Built the way the channel delivers a message, with uuid, mtype, unixtime and message
        // fields; the message values hold no quotes, so the JSON stays valid.
        mcm.dealMainLoopOnMsg(MsgChannelManager.MsgTypeEnum.stream, String.format(
                "{\"uuid\":\"%s\",\"mtype\":\"stream\",\"unixtime\":%d,\"message\":\"%s\"}", uuid, unixtime, message));
    }
}
