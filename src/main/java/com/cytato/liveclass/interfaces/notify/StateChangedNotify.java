/*
 * Callbacks for one listener of the class session: network type, class status, start and end times
 * passed as strings, online head count and teacher presence.
 */
package com.cytato.liveclass.interfaces.notify;

import com.cytato.liveclass.entity.PublicEnum;
import com.cytato.liveclass.utils.ClassStatus;

/**
 * Class and network state changes that StateControlWrapper reports.
 */
public interface StateChangedNotify {
    void netStateChanged(PublicEnum.NetState state);

    void classStateChanged(ClassStatus status);

    void classStart(String unixtime);

    void classEnd(String unixtime);

    void onlineCountChanged(int count);

    void teacherLogStateChanged(boolean online);
}
