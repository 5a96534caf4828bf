package com.cytato.liveclass.ui.activity;

/**
 * The FC class, opened by FCClassroom.joinRoom with the "joinInfo" extra: the LiveClassActivity
 * screen.
 */
public class FCClassRoomActivity extends LiveClassActivity {
}
