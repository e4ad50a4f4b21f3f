/*
 * Tests the Browser activity against a local HttpServer that answers every path with PAGE and
 * records the User-Agent and Cookie headers it receives. Requests are put through the WebView
 * client by hand, so the tests can see what the browser serves in place of the portal page: the
 * scripts it prepends, the headers it forwards, and which URLs it intercepts at all. The
 * JavaScript objects are checked for reaching the player stub and the WebView.
 */
package tv.tvip.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import tv.tvip.browser.api.TvipPlayer;
import tv.tvip.browser.api.TvipStb;
import tv.tvip.browser.profiles.Mag250StbProfile;
import tv.tvip.stubs.ShadowTvipPlayerJni;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final String PAGE = "<html><body>portal</body></html>";
    private HttpServer mServer;
    private String mUrl;
    private String mUserAgent;
    private String mCookie;
    private ActivityController<Browser> mController;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build mUrl.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so "/portal", "/portal/" and "/portal/app.js" all
        // receive PAGE.
        mServer.createContext("/", exchange -> {
            mUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            mCookie = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            // Giving the exact length sends a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/portal";
        // The portal address is passed as the intent's data, and the browser opens it during
        // setup.
        mController = Robolectric.buildActivity(Browser.class,
                new Intent(RuntimeEnvironment.getApplication(), Browser.class).setData(Uri.parse(mUrl))).setup();
        mWebView = mController.get().getTargetWebView();
        // Reset after setup, so the player stub's recorded URLs start empty for each test.
        ShadowTvipPlayerJni.reset();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Calls shouldInterceptRequest directly, as the WebView would, and reads the replacement body
     * through Browser.readFile. A null result means the browser left the request to the WebView.
     */
    private String intercept(String url) throws Exception {
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(mWebView, url);
        return response == null ? null : Browser.readFile(response.getData());
    }

    @Test
    public void opensThePortalAndPutsTheScriptsAheadOfIt() throws Exception {
        ShadowWebView web = shadowOf(mWebView);
        String userAgent = new Mag250StbProfile().getUserAgent();
        assertEquals(mUrl, web.getLastLoadedUrl());
        assertEquals(userAgent, mWebView.getSettings().getUserAgentString());
        // Pages must not get file-URL access through either the universal or the file-scheme
        // setting.
        assertFalse(mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(mWebView.getSettings().getAllowFileAccessFromFileURLs());
        assertTrue(web.getJavascriptInterface("TvipStb") instanceof TvipStb);
        assertTrue(web.getJavascriptInterface("TvipPlayer") instanceof TvipPlayer);

        // A cookie set for the portal must be forwarded on the browser's own request, where the
        // server records it as mCookie.
        CookieManager.getInstance().setCookie(mUrl, "session=42");
        String page = intercept(mUrl);
        // The system script, marked by "TvipStb and TvipPlayer", must come first, followed by the
        // profile script containing "var gSTB", with the portal's page after both.
        int system = page.indexOf("TvipStb and TvipPlayer");
        int profile = page.indexOf("var gSTB");
        assertTrue(system >= 0 && profile > system && page.indexOf(PAGE) > profile);
        assertEquals(userAgent, mUserAgent);
        assertEquals("session=42", mCookie);
    }

    @Test
    public void onlyThePageBeingNavigatedToIsIntercepted() throws Exception {
        // "/portal/" counts as the page being loaded, so it is intercepted; the served body ends
        // with PAGE followed by a CRLF.
        assertTrue(intercept(mUrl + "/").endsWith(PAGE + "\r\n"));
        // A subresource is left alone until shouldOverrideUrlLoading names it as the page being
        // navigated to; after that it gets the scripts as well.
        assertNull(intercept(mUrl + "/app.js"));
        shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, mUrl + "/app.js");
        assertTrue(intercept(mUrl + "/app.js").contains("var gSTB"));
    }

    @Test
    public void withoutAnAddressItOpensTheDefaultPortal() {
        // With no intent data, the browser falls back to its default portal address.
        Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
        assertEquals("http://portal.example/", shadowOf(browser.getTargetWebView()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackAndStopLoadsABlankPage() {
        shadowOf(mWebView).setCanGoBack(true);
        // When there is history, Back is consumed (the call returns true) and becomes exactly one
        // goBack.
        assertTrue(mController.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        // Stopping the activity loads about:blank into the WebView.
        mController.stop();
        assertEquals("about:blank", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void javaScriptObjectsReachThePlayerAndTheWebView() {
        ShadowWebView web = shadowOf(mWebView);
        ((TvipPlayer) web.getJavascriptInterface("TvipPlayer")).playUrl("udp://239.0.0.1:1234");
        // The call goes through TvipPlayer to the JNI class, whose shadow records the address.
        assertEquals("udp://239.0.0.1:1234", ShadowTvipPlayerJni.urls.get(0));

        TvipStb stb = (TvipStb) web.getJavascriptInterface("TvipStb");
        assertEquals(mUrl, stb.getCurrentUrl());
        // loadUrl is posted to the WebView, so the new address shows only after the main looper is
        // idled.
        stb.loadUrl(mUrl + "/next");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mUrl + "/next", web.getLastLoadedUrl());
    }
}
