package tv.tvip.libtvip;

import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The current player, and the surface and subtitle layout that a new player is given.
 */
public class MediaPlayerStatus {
    public static IAndroidMediaPlayer mCurrentMediaPlayer;
    public static SurfaceView mCurrentSurfaceView;
    public static FrameLayout mCurrentSubtitleLayout;
}
