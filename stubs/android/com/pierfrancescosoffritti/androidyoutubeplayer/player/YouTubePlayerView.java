// Stand-in for android-youtube-player's YouTubePlayerView (YouTube player library, not served at
// the API the app uses; no video is rendered). A FrameLayout usable in layout XML.
// initialize() makes a YouTubePlayer, hands it to onInitSuccess at once, and reports onReady to
// the player's listeners through the main looper. enterFullScreen / exitFullScreen /
// toggleFullScreen (what the player's full-screen button does) stretch the view to its parent and
// back and tell the full-screen listeners. release() stops the player.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout {
    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<YouTubePlayerFullScreenListener>();
    private YouTubePlayer player;
    private boolean fullScreen;
    private int normalWidth, normalHeight;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param handleNetworkEvents whether to retry when the network comes back (nothing to retry
     *                            here: the stand-in player does not load over the network)
     */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        if (player != null)
            player.release();
        final YouTubePlayer newPlayer = new YouTubePlayer();
        player = newPlayer;
        initListener.onInitSuccess(newPlayer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                newPlayer.ready();
            }
        });
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        if (fullScreenListeners.contains(listener))
            return false;
        return fullScreenListeners.add(listener);
    }

    public void enterFullScreen() {
        if (fullScreen)
            return;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            normalWidth = params.width;
            normalHeight = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        fullScreen = true;
        for (YouTubePlayerFullScreenListener l : new ArrayList<YouTubePlayerFullScreenListener>(fullScreenListeners))
            l.onYouTubePlayerEnterFullScreen();
    }

    public void exitFullScreen() {
        if (!fullScreen)
            return;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = normalWidth;
            params.height = normalHeight;
            setLayoutParams(params);
        }
        fullScreen = false;
        for (YouTubePlayerFullScreenListener l : new ArrayList<YouTubePlayerFullScreenListener>(fullScreenListeners))
            l.onYouTubePlayerExitFullScreen();
    }

    public void toggleFullScreen() {
        if (fullScreen)
            exitFullScreen();
        else
            enterFullScreen();
    }

    public void release() {
        if (player != null)
            player.release();
        player = null;
    }
}
