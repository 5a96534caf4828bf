/*
 * Feeds RemoveStreamMsg.parse a single removeStream JSON message and checks that actorId and
 * streamUrl come back unchanged through the getters; the api and version fields are present but
 * not asserted.
 */
package com.cytato.liveclass.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveStreamMsgTest {
    @Test
    public void parseReadsTheStreamUrl() {
        RemoveStreamMsg msg = new RemoveStreamMsg();
        msg.parse("{\"api\":\"removeStream\",\"actorId\":\"t1\",\"streamUrl\":\"_c1_t1_1\",\"version\":\"1.0\"}");
        assertEquals("t1", msg.getActorId());
        assertEquals("_c1_t1_1", msg.getStreamUrl());
    }
}
