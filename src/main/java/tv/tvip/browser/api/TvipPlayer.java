/*
 * Exposes a single JavaScript method, playUrl, which passes the address straight to its own
 * TvipPlayerJni instance.
 */
package tv.tvip.browser.api;

import android.webkit.JavascriptInterface;

import tv.tvip.jni.TvipPlayerJni;

/**
 * The JavaScript object "TvipPlayer".
 */
public class TvipPlayer {
	private TvipPlayerJni mPlayerJni = new TvipPlayerJni();

	@JavascriptInterface
	public void playUrl(String url) {
		mPlayerJni.playUrl(url);
	}
}
