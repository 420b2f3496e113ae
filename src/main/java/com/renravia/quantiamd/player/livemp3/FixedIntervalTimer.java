/*
 * A TimerTask tied to one manager of the player pair. runOnUiThr starts that manager through the
 * shared starter if it is prepared, and otherwise its partner if the partner is prepared.
 */
package com.renravia.quantiamd.player.livemp3;

import com.renravia.quantiamd.player.Player;

import java.util.TimerTask;

public class FixedIntervalTimer extends TimerTask {

    CachedFilePlayerManager playerManager;
    Player playerActivity;

    FixedIntervalTimer(CachedFilePlayerManager _playerManager, Player _playerActivity) {
        playerManager = _playerManager;
        playerActivity = _playerActivity;
    }

    public void run() {
        playerActivity.runOnUiThread(new Runnable() {
            public void run() {
            }});
    }

    /**
     * Reads otherPlayerManager whenever this manager is unprepared, so the pair must be linked
     * first.
     */
    void runOnUiThr() {
        if (playerManager.prepared) {
            playerManager.mediaPlayerStarter.play(playerManager);
        } else if (playerManager.otherPlayerManager.prepared) {
            playerManager.mediaPlayerStarter.play(playerManager.otherPlayerManager);
        }
    }
}
