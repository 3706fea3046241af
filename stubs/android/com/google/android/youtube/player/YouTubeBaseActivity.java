// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (YouTube player library, not
// served here): the plain Activity the app's player screen extends; the player itself is the
// YouTubePlayerView stand-in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
