// Stand-in for android-youtube-player's YouTubePlayerInitListener (YouTube player library, not
// served at the API the app uses).
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerInitListener {
    /** The player exists; listeners added now receive its onReady. */
    void onInitSuccess(YouTubePlayer youTubePlayer);
}
