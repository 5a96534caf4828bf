/*
 * Builds a StreamJoin with an actor id and a comma-separated service list, serialises it with
 * toJsonString and reparses it with org.json. It then checks that the api is "join" and that the
 * list comes through as one unchanged string.
 */
package com.cytato.liveclass.entity;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamJoinTest {
    @Test
    public void joinMessageCarriesTheSupportedStreamServices() throws Exception {
        StreamJoin join = new StreamJoin();
        join.setActorId("1001");
        join.setSupportStreamServices("zego,agora");
        JSONObject sent = new JSONObject(join.toJsonString());
        assertEquals("join", sent.getString("api"));
        assertEquals("zego,agora", sent.getString("supportStreamServices"));
    }
}
