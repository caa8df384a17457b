/*
 * Starts and runs a full-screen player for an ad's playVideo request. handlePlayVideo checks the
 * url and starts this activity with the url as an extra. onCreate then plays it in a VideoView and
 * closes the screen when the video completes or fails.
 */
package psm.advertising.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen player for the MRAID playVideo command: plays the url given by the ad and closes
 * when the video ends or fails.
 */
public class PsmMraidVideoPlayerActivity extends Activity {

	private static final String TAG = "PsmMraidVideoPlayer";
	private static final String EXTRA_URL = "url";

	static void handlePlayVideo(Context context, String url) {
		if (url == null) {
			PsmLog.e(TAG, "playVideo without url");
			return;
		}
		Intent intent = new Intent(context, PsmMraidVideoPlayerActivity.class);
		intent.putExtra(EXTRA_URL, url);
		// Starting an activity from a context that is not an Activity, such as the application,
		// needs FLAG_ACTIVITY_NEW_TASK because there is no current task to join.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				PsmLog.e(TAG, "video error " + what + "/" + extra);
				finish();
				// Returning true marks the error as handled. VideoView then shows no error dialog
				// and does not call the completion listener.
				return true;
			}
		});
		setContentView(videoView);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URL)));
		videoView.start();
	}
}
