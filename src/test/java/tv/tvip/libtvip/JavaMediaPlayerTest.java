/*
 * Exercises the static JavaMediaPlayer API, the path the native core uses, on top of the player
 * built on android.media.MediaPlayer, which runs under Robolectric's ShadowMediaPlayer. Setup puts
 * a SurfaceView in a root laid out at 1920x1080, attaches a MediaPlayerController, creates the
 * surface, registers a 90000 ms medium for URL, and selects the "android" player type by
 * reflection. States reported to native code are read from ShadowSTBPlayerNativeCallback. The
 * tests cover playback control, HTTP headers, refusals while stopped, window geometry and which
 * surface is current.
 */
package tv.tvip.libtvip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import tv.tvip.app.ActivitiesTest;
import tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState;
import tv.tvip.stubs.ShadowSTBPlayerNativeCallback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class JavaMediaPlayerTest {
    private static final String URL = "http://127.0.0.1/live.m3u8";
    private SurfaceView mSurface;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        mSurface = new SurfaceView(activity);
        root.addView(mSurface);
        activity.setContentView(root);
        // The controller must exist before the surface is created, so that it hears surfaceCreated
        // and makes mSurface the current surface.
        new MediaPlayerController(mSurface, root);
        ActivitiesTest.surfaceCreated(mSurface, mSurface.getHolder(), true);
        // Without registered media info the shadow cannot prepare URL. The 0 means no preparation
        // delay, so preparation completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Selects the player type through a private static method. This replaces
        // MediaPlayerStatus.mCurrentMediaPlayer, as the "unknown" case below shows.
        setMediaPlayerType("android");
        // Reset after the player is set up, so the recorded states start empty.
        ShadowSTBPlayerNativeCallback.reset();
    }

    @After
    public void tearDown() {
        // The static player, the headers and the current surface would otherwise carry over into
        // the next test.
        JavaMediaPlayer.release();
        JavaMediaPlayer.clearHttpHeaders();
        MediaPlayerStatus.mCurrentSurfaceView = null;
    }

    private static void setMediaPlayerType(String type) {
        ReflectionHelpers.callStaticMethod(JavaMediaPlayer.class, "setMediaPlayerType", ClassParameter.from(String.class, type));
    }

    private static Map<String, String> headers() {
        // Reads the private static publicOptions; its httpHeaders map stays null until a
        // well-formed header is appended.
        IAndroidMediaPlayer.Options options = ReflectionHelpers.getStaticField(JavaMediaPlayer.class, "publicOptions");
        return options.httpHeaders;
    }

    private static ShadowMediaPlayer player() {
        // Reaches the android.media.MediaPlayer inside the current player so it can be inspected
        // through its shadow.
        return shadowOf(((AndroidSystemMediaPlayer) MediaPlayerStatus.mCurrentMediaPlayer).mMediaPlayer);
    }

    private void layout() {
        // Idling the main looper runs any pending preparation and layout passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nativeCoreDrivesTheAndroidPlayer() {
        assertSame(mSurface, ((BaseMediaPlayer) MediaPlayerStatus.mCurrentMediaPlayer).mSurfaceView);
        // The user agent and appended headers land as entries in the shared options' header map,
        // split at ": ".
        JavaMediaPlayer.setHttpUserAgent("TVIP-Box/1");
        JavaMediaPlayer.appendHttpHeader("X-Session: 42");
        JavaMediaPlayer.playUrl(URL);
        // Playback starts once prepare completes on the looper, and the states reported by then
        // are MetaReady and Playing.
        layout();
        assertEquals(URL, player().getSourceUri().toString());
        assertEquals("TVIP-Box/1", headers().get("User-Agent"));
        assertEquals("42", headers().get("X-Session"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // The maximum position is the medium's full duration, 90000.
        assertEquals(90000, JavaMediaPlayer.getMaxPosition());

        JavaMediaPlayer.pause(true);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        JavaMediaPlayer.pause(false);
        // After the seek and a layout pass, the current position reads 30000.
        JavaMediaPlayer.seek(30000);
        layout();
        assertEquals(30000, JavaMediaPlayer.getCurrentPosition());
        JavaMediaPlayer.stop(true);
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        // Each control call reports one state: pause(true) gives Paused, pause(false) gives
        // Playing again, and stop(true) gives Stopped.
        assertEquals(Arrays.asList(STBPlayerState.STBPlayerState_eMetaReady, STBPlayerState.STBPlayerState_ePlaying,
                STBPlayerState.STBPlayerState_ePaused, STBPlayerState.STBPlayerState_ePlaying,
                STBPlayerState.STBPlayerState_eStopped), ShadowSTBPlayerNativeCallback.states);

        ShadowMediaPlayer released = player();
        // a real MediaPlayer throws on stop() once reset
        released.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // With ASSERT behaviour, any stop() on the already-reset player would fail the test.
        // release must still end the player and clear the current player.
        JavaMediaPlayer.release();
        assertEquals(ShadowMediaPlayer.State.END, released.getState());
        assertNull(MediaPlayerStatus.mCurrentMediaPlayer);
    }

    @Test
    public void appendHttpHeaderKeepsOnlyNameColonValue() {
        // "A: b: c" has more than one separator and "Plain" has none. Both are rejected, so the
        // header map is not even created; "A: b" is then kept.
        JavaMediaPlayer.appendHttpHeader("A: b: c");
        JavaMediaPlayer.appendHttpHeader("Plain");
        assertNull(headers());
        JavaMediaPlayer.appendHttpHeader("A: b");
        assertEquals("b", headers().get("A"));
    }

    @Test
    public void playerRefusesPauseAndSeekWhileStoppedHasNoPositionsBeforeMetadataAndReportsAFailedSource() {
        // While stopped, pause and seek change nothing: the player stays IDLE, no seek is pending,
        // and no state is reported.
        JavaMediaPlayer.pause(true);
        JavaMediaPlayer.seek(1000);
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertEquals(-1, player().getPendingSeek());
        assertEquals(0, ShadowSTBPlayerNativeCallback.states.size());
        // Before metadata arrives, the position getters answer -2.
        assertEquals(-2, JavaMediaPlayer.getMaxPosition());
        assertEquals(-2, JavaMediaPlayer.getMinPosition());
        assertEquals(-2, JavaMediaPlayer.getCurrentWallclockPosition());
        // The android player refuses a DRM configuration.
        assertFalse(MediaPlayerStatus.mCurrentMediaPlayer.setDrmConfig("{}"));
        // With no tracks, the track getters return empty arrays rather than null.
        assertArrayEquals(new String[0], JavaMediaPlayer.getAudioTracks());
        assertArrayEquals(new String[0], JavaMediaPlayer.getSubtitleTracks());

        // A source that fails with an IOException is reported as a single Error state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "?gone"), new IOException());
        JavaMediaPlayer.playUrl(URL + "?gone");
        assertEquals(Arrays.asList(STBPlayerState.STBPlayerState_eError), ShadowSTBPlayerNativeCallback.states);

        // An unknown type makes the factory return null, leaving no current player, and the
        // getters then answer -2 as well.
        setMediaPlayerType("unknown");
        assertNull(MediaPlayerStatus.mCurrentMediaPlayer);
        assertEquals(-2, JavaMediaPlayer.getCurrentPosition());
    }

    @Test
    public void windowedModeScalesFromItsBase() {
        layout();
        // x 100, y 50, 640x360 on a 1280x720 base; the root is 1920x1080
        JavaMediaPlayer.resizeVideoWindow(0, 0x00640032, 0x02800168, 0x050002D0);
        layout();
        assertEquals(150f, mSurface.getX(), 0);
        assertEquals(75f, mSurface.getY(), 0);
        assertEquals(960, mSurface.getLayoutParams().width);
        assertEquals(540, mSurface.getLayoutParams().height);
    }

    private void fullScreen(IAndroidMediaPlayer.AspectRatio mode, float videoAspectRatio) {
        ((BaseMediaPlayer) MediaPlayerStatus.mCurrentMediaPlayer).mLastVideoAspectRatio = videoAspectRatio;
        // Only the mode's ordinal is passed, with zero for the window and the base; the video
        // aspect is set in the field directly instead of coming from a played medium.
        JavaMediaPlayer.resizeVideoWindow(mode.ordinal(), 0, 0, 0);
        layout();
    }

    private void assertWindow(float x, float y, int width, int height) {
        // Half a pixel of tolerance covers centring offsets such as 131.5.
        assertEquals(x, mSurface.getX(), 0.5f);
        assertEquals(y, mSurface.getY(), 0.5f);
        assertEquals(width, mSurface.getLayoutParams().width);
        assertEquals(height, mSurface.getLayoutParams().height);
    }

    @Test
    public void fullScreenModesFitBoxCropPanScanAndFillTheRest() {
        layout();
        assertEquals(1920, mSurface.getRootView().getWidth());
        // Box with 1.8, close to the 16:9 screen, still fills the whole screen.
        fullScreen(IAndroidMediaPlayer.AspectRatio.Box, 1.8f);
        assertWindow(0, 0, 1920, 1080);
        // At 2.35 the height is 1920/2.35, about 817, centred at (1080-817)/2 = 131.5.
        fullScreen(IAndroidMediaPlayer.AspectRatio.Box, 2.35f);
        assertWindow(0, 131.5f, 1920, 817);
        // At 4/3 the width is 1080*4/3 = 1440, centred at (1920-1440)/2 = 240.
        fullScreen(IAndroidMediaPlayer.AspectRatio.Box, 4f / 3);
        assertWindow(240, 0, 1440, 1080);
        // PanScan fills the screen and crops. At 2.35 the width is 1080*2.35 = 2538, placed at
        // -(2538-1920)/2 = -309; at 4/3 the height is 1440, placed at -180.
        fullScreen(IAndroidMediaPlayer.AspectRatio.PanScan, 2.35f);
        assertWindow(-309, 0, 2538, 1080);
        fullScreen(IAndroidMediaPlayer.AspectRatio.PanScan, 4f / 3);
        assertWindow(0, -180, 1920, 1440);
        // Zoom fills the screen exactly, whatever the video's aspect.
        fullScreen(IAndroidMediaPlayer.AspectRatio.Zoom, 2.35f);
        assertWindow(0, 0, 1920, 1080);
    }

    @Test
    public void newestCreatedSurfaceIsCurrentAndHandedToThePlayer() {
        // A second surface created while the first is alive becomes current and is handed to the
        // existing player. Destroying the older surface afterwards leaves the newer one current.
        SurfaceView second = new SurfaceView(mSurface.getContext());
        new MediaPlayerController(second, null);
        ActivitiesTest.surfaceCreated(second, second.getHolder(), true);
        assertSame(second, MediaPlayerStatus.mCurrentSurfaceView);
        assertSame(second, ((BaseMediaPlayer) MediaPlayerStatus.mCurrentMediaPlayer).mSurfaceView);
        ActivitiesTest.surfaceCreated(mSurface, mSurface.getHolder(), false);
        assertSame(second, MediaPlayerStatus.mCurrentSurfaceView);
    }
}
