/*
 * Holds two enums: the kinds of network link, and the stages a player goes through.
 */
package com.cytato.liveclass.entity;

public class PublicEnum {

    public enum NetState {
        WIFI,
        DATA,
        OFF
    }

    public enum PlayerState {
        NOTINIT,
        INIT,
        PREPARING,
        READY,
        START,
        PAUSE,
        LOADERROR,
        RELEASE
    }
}
