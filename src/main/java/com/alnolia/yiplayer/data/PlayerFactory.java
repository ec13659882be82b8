/*
 * Builds a player holder from an intent's PLAY_MODE extra, wrapping the shared PlayerState in a
 * PlayQueue for mode 0.
 */
package com.alnolia.yiplayer.data;

import android.content.Intent;

public class PlayerFactory {
	
	public static PlayerHolder createFromIntent(Intent intent) {
		PlayerHolder holder = null;
		if (intent != null) {
			int mode = intent.getIntExtra("PLAY_MODE", -1);
			switch (mode) {
			case 0: 
				holder = new PlayQueue(PlayerState.getInstance());
				break;
			}
		}
		// Null for a null intent, a missing extra (read as -1) or any other mode.
		return holder;
	}

}
