/*
 * Callbacks telling the host whether entering a room failed or succeeded.
 */
package com.cytato.livecore.listener;

import com.cytato.livecore.context.WCRError;

public interface WCRLaunchListener {

    void onLaunchError(WCRError error);

    void onLaunchSuccess();
}
