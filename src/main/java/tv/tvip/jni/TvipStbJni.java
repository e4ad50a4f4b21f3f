/*
 * Declares static native methods through which Java hands surface lifecycle changes and event
 * notifications to native code.
 */
package tv.tvip.jni;

public class TvipStbJni {

    public static native void sendTetheringWifiChangedEvent(int state);

    public static native void uiSurfaceCreated(Object surface);

    public static native void uiSurfaceDestroyed();

    public static native void sendAppsUpdatedEvent();
}
