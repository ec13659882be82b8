/*
 * Maps the integer TYPE_ constants to VideoPlayer implementations, either as fresh instances or as
 * Class objects. create builds each player by reflection through its no-argument constructor and
 * returns null for TYPE_NONE, for unknown types or when construction fails. Returned players still
 * need init before use. getPlayerClass treats unknown types differently, falling back to
 * MediaLibVideoPlayer.
 */
package com.alnolia.yiplayer.player;

public class PlayerFactory {
	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_MEDIA_LIB = 1;
	public static final int TYPE_NONE = 2;
	public static final int TYPE_IJK = 3;

	public static VideoPlayer create(int type) {
		VideoPlayer videoPlayer = null;
		switch (type) {
		case TYPE_SYSTEM: {
			try {
				// Class.newInstance needs an accessible no-argument constructor; instantiation or
				// access failures are printed and leave videoPlayer null.
				videoPlayer = MediaPlayerAdapter.class.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
			break;
		case TYPE_MEDIA_LIB: {
			try {
				videoPlayer = MediaLibVideoPlayer.class.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
			break;
		case TYPE_IJK: {
			try {
				videoPlayer = IjkVideoPlayer.class.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
			break;
		case TYPE_NONE:
			break;
		default:
			// Example: create(7) returns null, while getPlayerClass(7) returns
			// MediaLibVideoPlayer.class.
			return null;
		}
		return videoPlayer;
	}

	public static Class<? extends VideoPlayer> getPlayerClass(int type) {
		Class<? extends VideoPlayer> videoPlayerClass = null;
		switch (type) {
		case TYPE_SYSTEM: {
			videoPlayerClass = MediaPlayerAdapter.class;
		}
			break;
		case TYPE_MEDIA_LIB: {
			videoPlayerClass = MediaLibVideoPlayer.class;
		}
			break;
		case TYPE_IJK: {
			videoPlayerClass = IjkVideoPlayer.class;
		}
			break;
		case TYPE_NONE:
			// TYPE_NONE yields a null class.
			break;
		default:
			videoPlayerClass = MediaLibVideoPlayer.class;
		}

		return videoPlayerClass;
	}
}
