package tv.tvip.libtvip;

import android.content.Context;

public class MediaPlayerFactory {
    /**
     * "android" gives the player built on android.media.MediaPlayer; any other type gives null.
     */
    public static IAndroidMediaPlayer createMediaPlayer(String type, Context context) {
        if ("android".equals(type)) {
            return new AndroidSystemMediaPlayer(context);
        }
        return null;
    }
}
