/*
 * Provides a translucent SurfaceView placed above other surfaces and hands its drawing surface to
 * native code. Every constructor calls init, which registers the view as its own holder callback,
 * so native code learns when the surface is created and when it is destroyed.
 */
package tv.tvip.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.tvip.jni.TvipStbJni;

public class TvipUiSurface extends SurfaceView implements
		SurfaceHolder.Callback {
	
	private final static String TAG = "UISurface";

	public TvipUiSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TvipUiSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TvipUiSurface(Context context) {
		super(context);
		init();
	}
	
	public void init() {
		setZOrderOnTop(true);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "Surface Changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "Surface Created");
		TvipStbJni.uiSurfaceCreated(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "Surface Destroyed");
		// Called before the surface is released, so native code can stop drawing to it first.
		TvipStbJni.uiSurfaceDestroyed();
	}

}
