package com.cytato.liveclass.interfaces.notify;

/**
 * Result of CloudConfigManager.getCloundConfig; msg tells why it failed.
 */
public interface CloudConfigManagerNotify {
    void onGetConfigResult(boolean success, String msg);
}
