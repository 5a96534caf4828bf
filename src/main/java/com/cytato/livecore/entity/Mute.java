package com.cytato.livecore.entity;

/**
 * The "muteVideo" / "muteAudio" message. Its observers only need to know that it came.
 */
public class Mute {
}
