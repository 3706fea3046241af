// Stand-in for android-youtube-player's YouTubePlayer (YouTube player library, not served at the
// API the app uses; no video is rendered). It keeps the loaded video id, its state and position:
// loadVideo starts "playing" from the given second, the position then advances with the clock
// (SystemClock.uptimeMillis) and is reported to listeners every second on the main thread;
// seekTo moves it. All events are delivered on the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public final class YouTubePlayer {
    private static final long TICK_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
    private String videoId;
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;
    private float positionAtStart;
    private long startedAt;
    private boolean released;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (released || state != PlayerConstants.PlayerState.PLAYING)
                return;
            reportSecond(currentSecond());
            handler.postDelayed(this, TICK_MS);
        }
    };

    YouTubePlayer() {
    }

    public boolean addListener(YouTubePlayerListener listener) {
        if (released || listeners.contains(listener))
            return false;
        return listeners.add(listener);
    }

    /** Loads the video and plays it from startSeconds. */
    public void loadVideo(String videoId, float startSeconds) {
        if (released)
            return;
        this.videoId = videoId;
        for (YouTubePlayerListener l : copy())
            l.onVideoId(videoId);
        state = PlayerConstants.PlayerState.PLAYING;
        for (YouTubePlayerListener l : copy())
            l.onStateChange(state);
        moveTo(startSeconds);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    /** Moves the loaded video to the given second. */
    public void seekTo(float time) {
        if (released || videoId == null)
            return;
        moveTo(time);
    }

    void ready() {
        if (released)
            return;
        for (YouTubePlayerListener l : copy())
            l.onReady();
    }

    void release() {
        released = true;
        handler.removeCallbacks(tick);
        listeners.clear();
    }

    private void moveTo(float second) {
        positionAtStart = Math.max(0f, second);
        startedAt = SystemClock.uptimeMillis();
        reportSecond(positionAtStart);
    }

    private float currentSecond() {
        if (state != PlayerConstants.PlayerState.PLAYING)
            return positionAtStart;
        return positionAtStart + (SystemClock.uptimeMillis() - startedAt) / 1000f;
    }

    private void reportSecond(float second) {
        for (YouTubePlayerListener l : copy())
            l.onCurrentSecond(second);
    }

    private List<YouTubePlayerListener> copy() {
        return new ArrayList<YouTubePlayerListener>(listeners);
    }
}
