/*
 * Declares playUrl as a native method, with its body bound through JNI.
 */
package tv.tvip.jni;

public class TvipPlayerJni {
	public native void playUrl(String url);
}
