/*
 * Names the three network states a listener can be told about.
 */
package com.cytato.livecore.utils.netstatelistener;

public class PublicEnum {

    public enum NetState {
        WIFI,
        DATA,
        OFF
    }
}
