// Stand-in for android-youtube-player's YouTubePlayerTracker (YouTube player library, not served
// at the API the app uses): a listener that remembers the player's last state, position and video.
package com.pierfrancescosoffritti.androidyoutubeplayer.utils;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YouTubePlayerTracker extends AbstractYouTubePlayerListener {
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNKNOWN;
    private float currentSecond;
    private String videoId;

    @Override public void onStateChange(PlayerConstants.PlayerState state) {
        this.state = state;
    }

    @Override public void onCurrentSecond(float second) {
        currentSecond = second;
    }

    @Override public void onVideoId(String videoId) {
        this.videoId = videoId;
    }

    public PlayerConstants.PlayerState getState() {
        return state;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }

    public String getVideoId() {
        return videoId;
    }
}
