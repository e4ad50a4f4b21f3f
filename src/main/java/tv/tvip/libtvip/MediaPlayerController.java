package tv.tvip.libtvip;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Keeps MediaPlayerStatus pointed at the most recently created surface, including for players
 * created later.
 */
public class MediaPlayerController {
    private static final String TAG = "MPController";
    private SurfaceView mVideoSurface;

    public MediaPlayerController(SurfaceView videoSurface, FrameLayout subtitlesLayout) {
        mVideoSurface = videoSurface;
        MediaPlayerStatus.mCurrentSubtitleLayout = subtitlesLayout;
        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Just reset the created surface to current active surface. This has to be done in order to
                // support multiple instances for player surface.
                MediaPlayerStatus.mCurrentSurfaceView = mVideoSurface;
                // A player created later gets this surface in setMediaPlayerType.
                if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
                    MediaPlayerStatus.mCurrentMediaPlayer.setSurfaceView(mVideoSurface);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The active player keeps its old view reference. Only players created afterwards
                // see null, and only if no other surface has become current since.
                if (MediaPlayerStatus.mCurrentSurfaceView == mVideoSurface) {
                    MediaPlayerStatus.mCurrentSurfaceView = null;
                }
            }
        });
    }
}
