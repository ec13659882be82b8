/*
 * The abstract callbacks are the whole contract. The default methods add no logic; each forwards
 * to exactly one abstract callback with its argument unchanged.
 */
package com.alnolia.yiplayer.player;

import com.alnolia.yiplayer.VideoQuality;

/**
 * Playback statistics callbacks. YiPlayerView implements the abstract names; MediaController and
 * GestureController call some of them under the second names below, which hand on to them.
 */
public interface PlayerStatistics {

    void onStart();

    void onPause();

    void onSeek();

    void onForward();

    void onBackward();

    void onBuffering();

    void onLockChanged(boolean lock);

    void onOrientationChanged(boolean isLandScape);

    void onOpenQualityPanel();

    void onOpenEpisodePanel();

    void onQualitySelected(VideoQuality quality);

    void onFirstBuffer(long time);

    void onPlayComplete();

    void onPlayError(int what, int extra);

    /**
     * onPlay and onPlayClicked both land in onStart, so an implementer cannot tell them apart
     * unless it overrides one of them.
     */
    default void onPlay() {
        onStart();
    }

    default void onPlayClicked() {
        onStart();
    }

    default void onPauseClicked() {
        onPause();
    }

    default void onSeekForward() {
        onForward();
    }

    default void onSeekBackward() {
        onBackward();
    }

    /**
     * The fullscreen flag is passed on as isLandScape, so implementations treat fullscreen and
     * landscape as one state.
     */
    default void onFullscreenChanged(boolean fullscreen) {
        onOrientationChanged(fullscreen);
    }

    default void onQualityPanelShown() {
        onOpenQualityPanel();
    }

    default void onEpisodePanelShown() {
        onOpenEpisodePanel();
    }

    default void onQualityChanged(VideoQuality quality) {
        onQualitySelected(quality);
    }
}
