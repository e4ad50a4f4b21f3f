/*
 * Shows a boot image and a video surface, and swaps them when the app reports that loading is
 * complete. The activity puts itself in JavaProxy's static fields and clears them again on
 * destroy. On each start it installs resources on a background thread, then launches
 * TvipNativeActivity and requests audio focus. Whenever its surface is created, it is published to
 * MediaPlayerStatus and given to any current player.
 */
package tv.tvip.libtvip;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import tv.tvip.app.JavaProxy;
import tv.tvip.app.R;
import tv.tvip.app.TvipNativeActivity;

public class MediaPlayerActivity extends Activity implements AudioManager.OnAudioFocusChangeListener,
															 JavaProxy.OnAppLoadingCompleteListener {
	private static final String TAG = "TvipMediaPlayer";

	private SurfaceView  mVideoSurface;
	private ImageView    mBootImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null ignores any saved instance state.
		super.onCreate(null);
		JavaProxy.mediaPlayerActivity = this;
		setContentView(R.layout.activity_media_player);
		mVideoSurface = findViewById(R.id.playerSurface);
		mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				MediaPlayerStatus.mCurrentSurfaceView = mVideoSurface;
				if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
					MediaPlayerStatus.mCurrentMediaPlayer.setSurfaceView(mVideoSurface);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The shared reference is cleared only if it still points at this surface, so a
				// surface published later by another instance is kept.
				if (MediaPlayerStatus.mCurrentSurfaceView == mVideoSurface) {
					MediaPlayerStatus.mCurrentSurfaceView = null;
				}
			}
		});
		mBootImage   = findViewById(R.id.bootImage);
	}

	public void setGeometry() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "OnStart MediaPlayer activity");
		JavaProxy.loadingCompleteListener = this;
		new AsyncTask<Boolean, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(Boolean... parameter) {
				JavaProxy.installResources();
				return true; }

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread after installResources returns, so the
				// native activity only starts once installation has finished.
				Intent tvipIntent = new Intent(MediaPlayerActivity.this, TvipNativeActivity.class);
				startActivity(tvipIntent);
			}
		}.execute(true);
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		int res = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.e(TAG, "Can't get AudioFocus " + res);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "OnStop MediaPlayer activity");
		try {
			AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		} catch (Exception e) { e.printStackTrace(); }

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		JavaProxy.mediaPlayerActivity = null;
		// The listener is cleared only if this instance still owns it.
		if (JavaProxy.loadingCompleteListener == this) {
			JavaProxy.loadingCompleteListener = null;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	@Override
	public void onAppLoadingComplete() {
		// The listener is one-shot: it is cleared before the views change. post moves the
		// visibility change onto the UI thread, whichever thread reports completion.
		JavaProxy.loadingCompleteListener = null;
		mVideoSurface.post(new Runnable() {
			@Override
			public void run() {
				mVideoSurface.setVisibility(View.VISIBLE);
				mBootImage.setVisibility(View.INVISIBLE);
			}});
	}
}
