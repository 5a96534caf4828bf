/*
 * Opens a video document through OnlineDocWrapper's message handling, starts it playing, then
 * closes the wrapper and checks that the ExoPlayer it used went back to idle. Messages go in
 * through processMessage with the same JSON the room routes to the wrapper. The player is read by
 * reflection from the wrapper's mp4Player, and that same object is checked after uninit.
 */
package com.cytato.liveclass.wrapper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ImageView;

import com.cytato.liveclass.utils.UrlConfig;
import com.cytato.liveclass.widget.CustomExoPlayerView;
import com.cytato.liveclass.widget.CustomWebView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import platform.stub.PlatformServer;
import platform.stub.TestHelper;

/** The teacher's documents of class c1 for student 1001. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDocWrapperTest {
    private PlatformServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** A video document plays when the class room closes: its player stops with it. */
    @Test
    public void uninitStopsTheOpenVideoDocument() throws Exception {
        server = new PlatformServer().start().pointAppHere();
        UrlConfig.RELOAD();
        server.addRecording("c1", 60);
        Application app = ChatViewWrapperTest.joinClassC1();

        OnlineDocWrapper docs = new OnlineDocWrapper();
        docs.init(app, null, new CustomWebView(app), new CustomExoPlayerView(app), new CustomExoPlayerView(app),
                new ImageView(app), null);
        // docType 7 with a docUrl on the server; the empty targetUser does not name one student.
        docs.processMessage("onlineDoc", "{\"api\":\"onlineDoc\",\"command\":{\"cmd\":\"openDoc\",\"docID\":\"v1\","
                + "\"docType\":7,\"docUrl\":\"" + server.getBaseUrl() + "/vod/zby/7_c1_t1.mp4\",\"targetUser\":\"\"}}");
        SimpleExoPlayer player = ReflectionHelpers.getField(docs.mp4Player, "player");
        // Waits up to 20 s for the media to load, so the play command below reaches a player that
        // is ready.
        TestHelper.idleUntil(() -> player.getPlaybackState() == ExoPlayer.STATE_READY, 20000, 10, 10);
        // playState 1 at position 0 starts the document playing before the wrapper is closed.
        docs.processMessage("onlineDoc", "{\"api\":\"onlineDoc\",\"command\":{\"cmd\":\"updateAVDocControl\","
                + "\"docID\":\"v1\",\"playState\":1,\"position\":0}}");

        docs.uninit();
        // STATE_IDLE after STATE_READY shows that uninit stopped the player.
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlaybackState());
    }
}
