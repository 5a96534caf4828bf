/*
 * Callback for code that wants to hear of network state changes.
 */
package com.cytato.livecore.utils.netstatelistener;

public interface StateChangedNotify {

    void netStateChanged(PublicEnum.NetState netState);
}
