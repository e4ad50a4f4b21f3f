/*
 * Static facade that keeps the active player in MediaPlayerStatus.mCurrentMediaPlayer and forwards
 * each command to it. One shared Options object gathers HTTP headers and the user agent across
 * calls and is passed to every playUrl. setMediaPlayerType releases any current player, builds
 * another through MediaPlayerFactory and attaches the surface and subtitle layout last recorded in
 * MediaPlayerStatus. Without a player most commands only log, position getters return -2 and track
 * getters an empty array.
 */
package tv.tvip.libtvip;

import android.util.Log;

import java.util.HashMap;

import tv.tvip.app.TvipApplication;

/**
 * Interface to native methods
 *
 * @noinspection UnusedDeclaration
 */
public class JavaMediaPlayer {
    /**
     * Shared by every play; headers stay until clearHttpHeaders, and AndroidSystemMediaPlayer adds
     * its User-Agent entry to this same map.
     */
    private static IAndroidMediaPlayer.Options publicOptions = new IAndroidMediaPlayer.Options();

    public static void appendHttpHeader(String header) {
        // Splits on the exact two-character separator: "Accept: text/html" gives two parts and is
        // stored, while "Accept:text/html" or a value that itself contains ": " gives another
        // count and is dropped. A repeated name replaces the earlier value.
        String[] nameValue = header.split(": ");
        if (nameValue.length == 2) {
            if (publicOptions.httpHeaders == null) {
                publicOptions.httpHeaders = new HashMap<>();
            }
            publicOptions.httpHeaders.put(nameValue[0], nameValue[1]);
        }
    }

    public static void cachePositions() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.cachePositions();
        } else {
            showError();
        }
    }

    public static void clearHttpHeaders() {
        // Set to null rather than emptied; the map is created again by appendHttpHeader or by
        // playUrl.
        publicOptions.httpHeaders = null;
    }

    public static String[] getAudioTracks() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            String[] tracks = MediaPlayerStatus.mCurrentMediaPlayer.getAudioTracks();
            if (tracks != null) {
                return tracks;
            }
        }
        // Callers always get an array: empty when there is no player or it reports no tracks.
        return new String[0];
    }

    public static long getCurrentPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getCurrentPosition();
        } else {
            showError();
            // -2 is the same "unknown" value the players return.
            return -2;
        }
    }

    public static long getCurrentWallclockPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getCurrentWallclockPosition();
        } else {
            showError();
            return -2;
        }
    }

    public static long getMaxPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getMaxPosition();
        } else {
            showError();
            return -2;
        }
    }

    public static long getMinPosition() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            return MediaPlayerStatus.mCurrentMediaPlayer.getMinPosition();
        } else {
            showError();
            return -2;
        }
    }

    public static String[] getSubtitleTracks() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            String[] tracks = MediaPlayerStatus.mCurrentMediaPlayer.getSubtitleTracks();
            if (tracks != null) {
                return tracks;
            }
        }
        return new String[0];
    }

    public static void pause(boolean pause) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.pause(pause);
        } else {
            showError();
        }
    }

    public static void playUrl(String url) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.playUrl(url, publicOptions);
        } else {
            showError();
        }
    }

    public static void release() {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.release();
            // Clearing the reference makes later commands log errors until setMediaPlayerType
            // creates a new player.
            MediaPlayerStatus.mCurrentMediaPlayer = null;
        }
    }

    public static void resizeVideoWindow(long aspectRatio, long xy, long wh, long baseWh) {
        // Each argument packs two 16-bit values, e.g. X in the high part and Y in the low part.
        int x = (int) (xy >> 16);
        // Example: xy = 100*65536 + 50 = 6553650 gives x = 100 and y = 50.
        int y = (int) (xy & 0xFFFF);
        int w = (int) (wh >> 16);
        int h = (int) (wh & 0xFFFF);
        int baseW = (int) (baseWh >> 16);
        int baseH = (int) (baseWh & 0xFFFF);

        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            // The mode index must be 0 to 4, or values() indexing throws; with no player the
            // request is dropped without logging.
            MediaPlayerStatus.mCurrentMediaPlayer.resizeVideoWindow(IAndroidMediaPlayer.AspectRatio.values()[(int) aspectRatio],
                    x, y, w, h, baseW, baseH);
        }
    }

    public static void seek(long seconds) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.seek(seconds);
        } else {
            showError();
        }
    }

    public static void setAudioTrackIndex(long audioTrackIndex) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            // Narrowed to int; silently ignored when no player exists.
            MediaPlayerStatus.mCurrentMediaPlayer.setAudioTrackIndex((int) audioTrackIndex);
        }
    }

    private static void setDrmConfig(String drmConfig) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            // The backend's accept/reject result is discarded.
            MediaPlayerStatus.mCurrentMediaPlayer.setDrmConfig(drmConfig);
        } else {
            showError();
        }
    }

    public static void setHttpUserAgent(String httpUserAgent) {
        // Takes effect on the next playUrl, which copies it into the header map at that point.
        publicOptions.httpUserAgent = httpUserAgent;
    }

    private static void setMediaPlayerType(String mediaPlayerType) {
        // Release instance
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            // The old player is released before its replacement is built; if the factory returns
            // null the field stays null and later commands only log.
            MediaPlayerStatus.mCurrentMediaPlayer.release();
        }
        MediaPlayerStatus.mCurrentMediaPlayer = MediaPlayerFactory.createMediaPlayer(mediaPlayerType, TvipApplication.getInstance().getApplicationContext());
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            // The new player is attached to the surface and subtitle layout last recorded in
            // MediaPlayerStatus, so it draws where the previous player did.
            MediaPlayerStatus.mCurrentMediaPlayer.setSurfaceView(MediaPlayerStatus.mCurrentSurfaceView);
            MediaPlayerStatus.mCurrentMediaPlayer.setSubtitleLayout(MediaPlayerStatus.mCurrentSubtitleLayout);
        }
    }

    public static void setSubtitleTrackIndex(long subtitleTrackIndex) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.setSubtitleTrackIndex((int) subtitleTrackIndex);
        }
    }

    public static void showError() {
        // Just debug
        Log.e("JavaPlayer", "Can't initiate command");
    }

    public static void stop(boolean closeSession) {
        if (MediaPlayerStatus.mCurrentMediaPlayer != null) {
            MediaPlayerStatus.mCurrentMediaPlayer.stop(closeSession);
        } else {
            showError();
        }
    }
}
