/*
 * Acts on four broadcast actions through the GameMain given to setGameMain. Until that is set,
 * each action is only logged. Screen on is also only logged; sound comes back at user present
 * instead.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off puts sound to sleep; unlocking (user present) brings it back. Low storage reaches
 * the game on the game thread.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {
    private GameMain gameMain = null;

    public ScreenBroadcastReceiver() {
        super();
    }

    public void setGameMain(GameMain gameMain) {
        this.gameMain = gameMain;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return;
        }

        // The field is read once into a local, so the null checks, the calls and the posted task
        // all use the same game object.
        GameMain game = gameMain;
        SoundManager sound = (game != null) ? game.getSoundManager() : null;

        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Logger.info("[SCREEN] screen off");
            if (sound != null) {
                sound.setSleepMode(true);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Logger.info("[SCREEN] screen on");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.info("[SCREEN] user present");
            // reinitSound uses the sound manager without a check.
            if (sound != null) {
                game.reinitSound();
            }
        } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            Logger.info("[SCREEN] storage low");
            if (game != null) {
                // Storage low is handled on the game thread by a task posted to m_game_thread, not
                // on the receiver's thread.
                ACountryBase.m_game_thread.post_task(new Runnable() {
                    public void run() {
                        game.onInternalStorageLow();
                    }
                });
            }
        }
    }
}
