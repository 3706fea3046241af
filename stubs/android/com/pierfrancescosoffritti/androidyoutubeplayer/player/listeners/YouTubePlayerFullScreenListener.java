// Stand-in for android-youtube-player's YouTubePlayerFullScreenListener (YouTube player library,
// not served at the API the app uses).
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerFullScreenListener {
    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
