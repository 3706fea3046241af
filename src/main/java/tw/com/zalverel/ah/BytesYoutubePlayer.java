package tw.com.zalverel.ah;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.utils.YouTubePlayerTracker;

import tw.com.zalverel.ah.utils.utilitys;

public class BytesYoutubePlayer extends YouTubeBaseActivity {
	private String youtubelink, TrackName, youtubeVideokey, BookISBN;

	private YouTubePlayerView youtubePlayerView;
	private YouTubePlayer youTubePlayer;
	private YouTubePlayerTracker tracker;
	private boolean scaled = false;

	@SuppressWarnings("unchecked")
	public final <E extends View> E getView(int id) {
		return (E) findViewById(id);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_youtubeplayer);
		Intent intent = this.getIntent();
		youtubelink = intent.getStringExtra("youtubelink");
		String videokey = "watch?v=", endkey = ".be/";

		// An index above 0 is required, so a link that starts with the key takes the ".be/"
		// branch. What follows "watch?v=", up to any further parameter, becomes the key:
		// ".../watch?v=abc123&list=x" gives "abc123".
		if (youtubelink.indexOf(videokey) > 0) {
			youtubeVideokey = youtubelink.substring(youtubelink.indexOf(videokey) + videokey.length(), youtubelink.length());
		} else {
			// What follows ".be/" is the key, so ".../youtu.be/abc123" gives "abc123".
			youtubeVideokey = youtubelink.substring(youtubelink.indexOf(endkey) + endkey.length(), youtubelink.length());
		}
		youtubeVideokey = youtubeVideokey.split("[&?#]")[0];

		TrackName = intent.getStringExtra("TrackName");
		this.setTitle(TrackName);
	}

	protected void onStart() {
		Log.d("BytesYoutubePlayer", "onStart");
		super.onStart();

		youtubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
		View playerUIController = findViewById(R.id.youtube_button);

		playerUIController.setVisibility(View.GONE);

		youtubePlayerView.initialize(new YouTubePlayerInitListener() {
			@Override
			public void onInitSuccess(@NonNull final YouTubePlayer player) {
				player.addListener(new AbstractYouTubePlayerListener() {
					@Override
					public void onReady() {
						youTubePlayer = player;
						tracker = new YouTubePlayerTracker();
						player.addListener(tracker);
						player.loadVideo(youtubeVideokey, utilitys.getInstance().youtubeMills / 1000);
						// youtubeMills is kept in milliseconds and loadVideo and seekTo take seconds;
						// integer division drops the fraction, so 12500 seeks to 12.
						youTubePlayer.seekTo(utilitys.getInstance().youtubeMills / 1000);
					}

					@Override
					public void onCurrentSecond(float second) {
						super.onCurrentSecond(second);
					}

					@Override
					public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
						super.onStateChange(state);
					}
				});
			}
		}, true);

		youtubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
			@Override
			public void onYouTubePlayerEnterFullScreen() {
				// Saves the position in milliseconds so the seek below and the exit handler resume
				// there, e.g. 12.34 s becomes 12340. Before the player is ready there is no tracker
				// nor player yet: the saved position stays, and onReady loads the video there.
				if (tracker != null) {
					utilitys.getInstance().youtubeMills = (int) (tracker.getCurrentSecond() * 1000);
					Log.d("AAA", "second=" + String.valueOf(tracker.getCurrentSecond()));
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (youTubePlayer != null)
					youTubePlayer.seekTo(utilitys.getInstance().youtubeMills / 1000);
			}

			@Override
			public void onYouTubePlayerExitFullScreen() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (youTubePlayer != null)
					youTubePlayer.seekTo(utilitys.getInstance().youtubeMills / 1000);
			}
		});

		// Text sizes are scaled once per activity instance; without the flag every onStart would
		// scale them again.
		if (!scaled) {
			LinearLayout layout = getView(R.id.mylayout);
			utilitys.getInstance().setStaticTextSize(layout);
			scaled = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("BytesYoutubePlayer", "onDestroy");
		// The view is only assigned in onStart, so it is still null if the activity is destroyed
		// before reaching onStart.
		if (youtubePlayerView != null) {
			youtubePlayerView.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
