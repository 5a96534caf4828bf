/*
 * Receives what a live player reports: errors, status changes, line-change events and buffering
 * statistics, all on the thread that built the player.
 */
package com.cytato.weiduan.listener;

import com.cytato.weiduan.player.ITALLivePlayer;
import com.cytato.weiduan.player.TALPlayerStaticsModel;

/**
 * Everything a live player reports, on the thread that built it.
 */
public interface TALLivePlayerListener {
    void onPlayError(ITALLivePlayer.TALLivePlayerError talLivePlayerError);

    void onStatusChanged(ITALLivePlayer.TALLivePlayerStatus talLivePlayerStatus);

    /**
     * TALLivePlayer passes a reason only with AutoChangeLineStart; its other events come with an
     * empty array.
     */
    void onPlayerEvent(ITALLivePlayer.TALLivePlayerEvent talLivePlayerEvent, ITALLivePlayer.PlayerAutoChangeLineReason... playerAutoChangeLineReasons);

    void onStaticsRate(TALPlayerStaticsModel talPlayerStaticsModel);
}
