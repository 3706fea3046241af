// Stand-in for android-youtube-player's AbstractYouTubePlayerListener (YouTube player library, not
// served at the API the app uses): a listener whose events do nothing unless overridden.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override public void onReady() {
    }

    @Override public void onStateChange(PlayerConstants.PlayerState state) {
    }

    @Override public void onCurrentSecond(float second) {
    }

    @Override public void onVideoId(String videoId) {
    }
}
