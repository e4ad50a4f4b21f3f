/*
 * Hosts a full-screen, transparent WebView that opens the URL from the launching intent, or a
 * fixed portal address when the intent has none, and reloads that URL on every start. The current
 * device profile supplies the user agent, and two JavaScript bridges are registered under the
 * names TvipStb and TvipPlayer. mCurrentUrl is shared between the inner client's navigation
 * callback and its request hook. When a request matches that URL, the hook fetches the page itself
 * with the profile's user agent and the WebView's cookies, and hands back a stream built from the
 * response and the bundled scripts.
 */
package tv.tvip.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.tvip.app.R;
import tv.tvip.browser.api.TvipPlayer;
import tv.tvip.browser.api.TvipStb;
import tv.tvip.browser.profiles.BaseStbProfile;
import tv.tvip.browser.utils.ProxyInputStream;

@SuppressLint("UseValueOf")
public class Browser extends Activity {
	private static final String TAG = "TvipBrowser";
	private WebView mWebView;
	/**
	 * Set once in onCreate and read again on every intercepted page load, so the refetch sends the
	 * same user agent as the WebView.
	 */
	private StbSettings mSettings = new StbSettings();
	private BaseStbProfile mStbProfile = null;
	private String mInitialUrl = null;
	/**
	 * Starts as mInitialUrl and is replaced on each in-page navigation; shouldIntercept compares
	 * every request against it.
	 */
	private String mCurrentUrl = null;
	private TvipStb mTvipStb;
	private TvipPlayer mTvipPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		try {
			// An intent without data makes getData() return null, so the NPE lands in the catch
			// and the fallback address is used.
			mInitialUrl = intent.getData().toString();
		} catch (Exception e) {
			e.printStackTrace();
			mInitialUrl = "http://portal.example/";
		}

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_browser);

		SurfaceView holeSurface = findViewById(R.id.holeSurface);
		holeSurface.getHolder().setFormat(257);

		mWebView = findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();

		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(TAG, "* " + cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
				return true;
			}
		});

		mWebView.setWebViewClient(new TvipWebViewClient());

		// Every load skips the HTTP cache, so each page load and each refetch below goes back to
		// the server.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLightTouchEnabled(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowContentAccess(true);

		mStbProfile = mSettings.getCurrentProfile();
		mWebView.getSettings().setUserAgentString(mStbProfile.getUserAgent());

		mTvipStb = new TvipStb(this);
		mTvipPlayer = new TvipPlayer();
		mWebView.addJavascriptInterface(mTvipStb, "TvipStb");
		mWebView.addJavascriptInterface(mTvipPlayer, "TvipPlayer");
		try {
			// Blocks the UI thread for 200 ms before onCreate returns.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean rc = false;
		// Back is always consumed here and never reaches the activity's default handling. When the
		// WebView has no history, the key does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mWebView.goBack();
			rc = true;
		} else {
			rc = super.onKeyDown(keyCode, event);
		}
		return rc;
	}


	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so a return after onStop (which blanks the page) reopens the
		// initial URL rather than the last page shown.
		loadInitialUrl();
	}

	@Override
	public void onStop() {
		mWebView.loadUrl("about:blank");
		super.onStop();
	}

	private void loadInitialUrl() {
		// shouldOverrideUrlLoading is not called for loads started with loadUrl, so the URL is
		// recorded here for the initial page to be intercepted.
		mCurrentUrl = mInitialUrl;
		mWebView.loadUrl(mCurrentUrl);
	}

	public WebView getTargetWebView() {
		return mWebView;
	}

	public String getCurrentUrl() {
		return mCurrentUrl;
	}

	public BaseStbProfile getStbProfile() {
		return mStbProfile;
	}

	/**
	 * Joins the lines with CRLF, adding one after every line including the last. For example,
	 * "a\nb" becomes "a\r\nb\r\n", and empty input gives "". The input stream is closed once the
	 * reader reaches the end.
	 */
	public static String readFile(InputStream input) throws IOException {
		StringBuilder out = new StringBuilder();
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		while ((line = reader.readLine()) != null) {
		    out.append(line).append("\r\n");
		}
		input.close();
		return out.toString();
	}

	class TvipWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Records the target before the WebView loads it (false lets the WebView load it), so
			// the document request that follows matches shouldIntercept.
			mCurrentUrl = url;
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			mWebView.setInitialScale(1);
		}

		// Only the page being navigated to gets the injected scripts
		private boolean shouldIntercept(String url) {
			if (url.equals(mCurrentUrl) ||
					(url.endsWith("/") && url.equals(mCurrentUrl + "/")) ) {
				return true;
			}

			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.i(TAG, "Intercept: " + url + " Current: " + mCurrentUrl);
			InputStream stream = null;
			if (shouldIntercept(url)) {
				Log.i(TAG, "Intercepted");
				try {
					// The page is fetched a second time outside the WebView, so cookies from
					// CookieManager have to be copied onto the request by hand.
					HttpURLConnection connection = (HttpURLConnection) (new URL(url).openConnection());
					connection.setRequestProperty("User-Agent", mStbProfile.getUserAgent());
					String cookies = CookieManager.getInstance().getCookie(url);
					if (cookies != null) {
						connection.setRequestProperty("Cookie", cookies);
					}
					Log.i(TAG, "Loading: " + url);
					// Each script is wrapped in its own script element with CDATA markers. The
					// system script always goes first, and the profile's script, if it has one,
					// follows it.
					String prepend = "<script type=\"text/javascript\">\n//<![CDATA[ \n";
					String append = "\n//]]></script>\n";
					StringBuilder builder = new StringBuilder();
					builder.append(prepend);
					builder.append(readFile(getResources().openRawResource(R.raw.system)));
					builder.append(append);
					// A negative resource id means the profile has no extra script to inject.
					int inj = mStbProfile.getJSInjectResource();
					if (inj >= 0) {
						builder.append(prepend);
						builder.append(readFile(getResources().openRawResource(inj)));
						builder.append(append);
					}
					// The script text is encoded with the platform default charset, while the
					// response below is labelled UTF-8.
					stream = new ProxyInputStream(connection.getInputStream(),
							builder.toString().getBytes());
					// The response is declared text/html UTF-8 whatever the server sent as its
					// content type.
					return new WebResourceResponse("text/html", "utf-8", stream);
				} catch (IOException e) {
					Log.i(TAG, "Failed: " + url);
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
