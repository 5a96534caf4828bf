package com.cytato.livecore.entity;

/**
 * The "zego_publishStream" message. Its observers only need to know that it came.
 */
public class ZegoPublishStream {
}
