/*
 * Contract that JavaMediaPlayer uses to drive a player backend: playback control, position
 * queries, track selection, DRM config and video window layout, plus the aspect modes and the
 * playUrl options.
 */
package tv.tvip.libtvip;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.HashMap;

public interface IAndroidMediaPlayer {
    void cachePositions();

    String[] getAudioTracks();

    long getCurrentPosition();

    long getCurrentWallclockPosition();

    long getMaxPosition();

    long getMinPosition();

    String[] getSubtitleTracks();

    void pause(boolean pause);

    void playUrl(String url, Options options);

    void release();

    void resizeVideoWindow(AspectRatio aspectRatio, int x, int y, int w, int h, int baseW, int baseH);

    void seek(long position);

    void setAudioTrackIndex(int audioTrackIndex);

    boolean setDrmConfig(String drmConfig);

    void setSubtitleLayout(FrameLayout subtitlesLayout);

    void setSubtitleTrackIndex(int subtitleTrackIndex);

    void setSurfaceView(SurfaceView surfaceView);

    void stop(boolean closeSession);

    /**
     * Order matters: JavaMediaPlayer.resizeVideoWindow picks a mode by index from a numeric
     * argument, so reordering changes the mapping.
     */
    enum AspectRatio {
        // Aspect ratio modes.
        Box,
        Zoom,
        PanScan,
        Full,
        Combined
    }

    class Options {
        public HashMap<String, String> httpHeaders;
        /**
         * Sent as the User-Agent header by AndroidSystemMediaPlayer.playUrl.
         */
        public String httpUserAgent = "Tvip-Android";
    }
}
