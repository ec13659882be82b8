/*
 * Sends a system broadcast with action ACTION_PLAY and a boolean isPlay extra through the
 * PlayerSdk context. QualityDialog sends the same intent when it is shown and when it stops.
 */
package com.alnolia.yiplayer.util;

import android.content.Intent;

import com.alnolia.xijing.app.PlayerSdk;

public class PlayBroadcast {

    /**
     * Not final, so reassigning it changes the action for every later sender, QualityDialog
     * included.
     */
    public static String ACTION_PLAY = "com.alnolia.phone.play";

    public static void sendPlayState(boolean isPlay) {
        Intent intent = new Intent();
        intent.putExtra("isPlay", isPlay);
        intent.setAction(ACTION_PLAY);
        PlayerSdk.getInstance().getContext().sendBroadcast(intent);
    }

}
