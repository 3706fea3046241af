// Stand-in for android-youtube-player's YouTubePlayerListener (YouTube player library, not served
// at the API the app uses): the player's events.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public interface YouTubePlayerListener {
    /** The player is ready to load videos. */
    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);

    /** The play position, in seconds. */
    void onCurrentSecond(float second);

    void onVideoId(String videoId);
}
