// Stand-in for the native side of tv.tvip.jni.TvipStbJni (libtvipstb): keeps what reaches it.
package tv.tvip.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.tvip.jni.TvipStbJni;

@Implements(TvipStbJni.class)
public class ShadowTvipStbJni {
    private static final String TAG = "TvipStbJni";
    public static Object uiSurface;
    public static int appsUpdatedEvents;

    @Implementation
    protected static void uiSurfaceCreated(Object surface) {
        Log.d(TAG, "uiSurfaceCreated " + surface);
        uiSurface = surface;
    }

    @Implementation
    protected static void uiSurfaceDestroyed() {
        Log.d(TAG, "uiSurfaceDestroyed");
        uiSurface = null;
    }

    @Implementation
    protected static void sendAppsUpdatedEvent() {
        Log.d(TAG, "sendAppsUpdatedEvent");
        appsUpdatedEvents++;
    }

    // Robolectric resets none of a project's own shadows: tests call this.
    public static void reset() {
        uiSurface = null;
        appsUpdatedEvents = 0;
    }
}
