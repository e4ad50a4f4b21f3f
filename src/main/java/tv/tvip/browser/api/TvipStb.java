/*
 * Gives page JavaScript the browser profile's user agent, the current address, and a way to open a
 * new address. loadUrl does not load directly: it posts a Runnable to the target WebView, and the
 * load runs there.
 */
package tv.tvip.browser.api;

import android.webkit.JavascriptInterface;

import tv.tvip.browser.Browser;

/**
 * The JavaScript object "TvipStb". JavaScript calls arrive off the UI thread.
 */
public class TvipStb {
	private Browser mBrowser;

	public TvipStb(Browser browser) {
		mBrowser = browser;
	}

	@JavascriptInterface
	public String getUserAgent() {
		return mBrowser.getStbProfile().getUserAgent();
	}

	@JavascriptInterface
	public String getCurrentUrl() {
		return mBrowser.getCurrentUrl();
	}

	@JavascriptInterface
	public void loadUrl(final String url) {
		mBrowser.getTargetWebView().post(new Runnable() {
			@Override
			public void run() {
				mBrowser.getTargetWebView().loadUrl(url);
			}
		});
	}
}
