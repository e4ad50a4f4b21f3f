/*
 * Hosts the native app in a NativeActivity and loads its shared libraries before any instance
 * exists. When JavaProxy.isTvipStb() is false, it inflates a layout with a player surface, builds
 * a MediaPlayerController reflectively, and registers with JavaProxy so the boot image is hidden
 * once loading completes. Otherwise it only makes the window transparent. New intents become
 * injected Home or Power key presses in launcher mode, and are otherwise read as package-installer
 * results. Package broadcasts are forwarded to native code while the activity lives, and audio
 * focus is requested in onStart and abandoned in onStop.
 */
package tv.tvip.app;

import android.app.Instrumentation;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Constructor;

import tv.tvip.jni.TvipStbJni;
import tv.tvip.libtvip.MediaPlayerController;

public class TvipNativeActivity extends NativeActivity implements OnAudioFocusChangeListener, JavaProxy.OnAppLoadingCompleteListener {

	private final static String TAG = "TVIP";
	private static TvipNativeActivity _instance;
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	static {
		System.loadLibrary("gnustl_shared");
		if (JavaProxy.isTvipStb()){
			System.loadLibrary("sysutils");
		}
		System.loadLibrary("tvipstb");
		System.loadLibrary("tvip");
		System.loadLibrary("tvipapp");
		Log.d("Tvip", "Loaded");
	};
	
	private ImageView mBootImage;
	
	private Object mMediaPlayerController = null;
	
	public boolean mAppLoadingCompleted = false;
	
	public static TvipNativeActivity getInstance() {
		return _instance;
	}
	
	/**
	 * Each new instance overwrites the static reference, so getInstance returns the most recently
	 * constructed activity, or null before the first one.
	 */
	public TvipNativeActivity() {
		_instance = this;
	}
		
	/**
	 * Drops JavaProxy's reference to this activity as listener; the boot image is hidden through
	 * post so the change runs on the UI thread, whichever thread calls this.
	 */
	@Override
	public void onAppLoadingComplete() {
		mAppLoadingCompleted = true;
		JavaProxy.loadingCompleteListener = null;
		if (mBootImage != null) {
			mBootImage.post(new Runnable() {
				@Override
				public void run() {
					mBootImage.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The saved state is discarded, so every creation starts fresh.
		super.onCreate(null);
		if (!JavaProxy.isTvipStb()) {
			// Removing the surface callback that NativeActivity installs lets the window draw the
			// inflated layout.
			getWindow().takeSurface(null);		
			setContentView(R.layout.activity_main);
			FrameLayout rootLayout = this.findViewById(R.id.rootLayout);
			rootLayout.setBackgroundColor(Color.BLACK);	
			SurfaceView playerSurface = findViewById(R.id.playerSurface); 
			try {
				FrameLayout subtitleLayout = this.findViewById(R.id.subviewLayout);
				// Any failure in this reflective construction is swallowed, leaving
				// mMediaPlayerController null.
				Constructor<?> constructor = MediaPlayerController.class.getDeclaredConstructor(SurfaceView.class, FrameLayout.class);
				mMediaPlayerController = constructor.newInstance(playerSurface, subtitleLayout);
			} catch (Exception e) {
				
			}
			
			// These static hooks let JavaProxy reach this activity and report loading completion;
			// onDestroy clears mediaPlayerActivity again.
			JavaProxy.mediaPlayerActivity = this;
			JavaProxy.loadingCompleteListener = this;
			mBootImage = this.findViewById(R.id.bootImage);
		}
		else {				
			// On this path no layout is set, and only the window format changes.
			getWindow().setFormat(PixelFormat.TRANSPARENT);
		}
		// Registered once here, as onDestroy unregisters it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);                
        filter.addDataScheme("package");
        registerReceiver(mApplicationsReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mApplicationsReceiver);
		JavaProxy.mediaPlayerActivity = null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (JavaProxy.isLauncherMode) {
			// Keys are injected from a background task because Instrumentation's synchronous send
			// methods refuse to run on the main thread.
			final Instrumentation inst = new Instrumentation();
			if (JavaProxy.isTvipStb()) {
				int key = KeyEvent.KEYCODE_MOVE_HOME;
				// An intent with a tvip_power extra injects Power, and any other intent injects
				// Home.
				if (intent.hasExtra("tvip_power")) {
					Log.d(TAG, "TVIP Power pressed TvipNativeActivity");
					key = KeyEvent.KEYCODE_POWER;
				} else {
					Log.d(TAG, "TVIP Home pressed TvipNativeActivity");
				}
				final int keyCode = key;
				new AsyncTask<Boolean, Boolean, Boolean>() {
					@Override
					public Boolean doInBackground(Boolean... params) {
						inst.sendKeyDownUpSync(keyCode);
						return null;
					}
				}.execute(true);
			} else {
				Log.d(TAG, "Initiate Home:");
				new AsyncTask<Boolean, Boolean, Boolean>() {
					@Override
					public Boolean doInBackground(Boolean... params) {
						inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MOVE_HOME);
						return null;
					}
				}.execute(true);			
			}
		} else {
			// Intents with a null or different action are ignored here, and status values not
			// listed below fall through the switch without being logged.
			if (intent.getAction() != null && intent.getAction().equals("apk_update_action")) {
				Bundle extras = intent.getExtras();
				int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
				String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
				switch (status) {
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					// The user has to confirm the install.
					Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
					// The confirmation screen is started only when it resolves to
					// com.android.packageinstaller; in every other case the pending install stays
					// unconfirmed.
					ComponentName resolved = confirmIntent.resolveActivity(this
							.getPackageManager());
					if (resolved != null && resolved.getPackageName()
							.equals("com.android.packageinstaller")) {
						startActivity(confirmIntent);
					}
					break;
				case PackageInstaller.STATUS_SUCCESS:
					Log.i(TAG, "Install success");
					break;
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
					Log.i(TAG, "Install failed. Code: " + status);
					break;
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (JavaProxy.isTvipStb()) {
			getWindow().setFormat(PixelFormat.TRANSPARENT);
		}
		// Hides the status and navigation bars while keeping a stable full-screen layout, and
		// reapplies this on every start.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
				| View.SYSTEM_UI_FLAG_IMMERSIVE);

        AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream; a refusal is only logged, and focus is
        // abandoned again in onStop.
        int result = myAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        	//ok
        } else {
        	Log.e(TAG, "Can't get AudioFocus " + result);
        }
	}
	@Override
    public void onStop() {
        super.onStop();
        try {
	        AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        myAudioManager.abandonAudioFocus(this);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	@Override
	public void onAudioFocusChange(int focusChange) {
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; every added, removed or changed
	 * package triggers the same native event, whichever package it is.
	 */
	public class ApplicationsIntentReceiver extends BroadcastReceiver {
        private ApplicationsIntentReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TvipStbJni.sendAppsUpdatedEvent();
        }
    }
}
