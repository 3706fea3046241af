// Stand-in for android-youtube-player's PlayerConstants (YouTube player library, not served at
// the API the app uses).
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public final class PlayerConstants {

    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED
    }

    private PlayerConstants() {
    }
}
