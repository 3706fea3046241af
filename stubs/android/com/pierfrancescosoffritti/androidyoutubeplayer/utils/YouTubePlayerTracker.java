// Stand-in for android-youtube-player's YouTubePlayerTracker (YouTube player library, not served
// at the API the app uses): a listener that remembers the player's last position and video.
package com.pierfrancescosoffritti.androidyoutubeplayer.utils;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YouTubePlayerTracker extends AbstractYouTubePlayerListener {
    private float currentSecond;
    private String videoId;

    @Override public void onCurrentSecond(float second) {
        currentSecond = second;
    }

    @Override public void onVideoId(String videoId) {
        this.videoId = videoId;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }

    public String getVideoId() {
        return videoId;
    }
}
