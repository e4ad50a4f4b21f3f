/*
 * Robolectric tests for the launcher activity, which installs resources and starts the native
 * activity, and for the native activity's boot image, window format, surfaces, package broadcasts,
 * key injection, installer handling and audio focus. Stubs record what reaches the native layer
 * and the input system. Static fields in JavaProxy, MediaPlayerStatus and those stubs carry state
 * between calls, so each test begins and ends with them reset. Surface lifecycles are driven by
 * hand through surfaceCreated, which other test classes reuse.
 */
package tv.tvip.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Proxy;

import tv.tvip.libtvip.MediaPlayerActivity;
import tv.tvip.libtvip.MediaPlayerController;
import tv.tvip.libtvip.MediaPlayerStatus;
import tv.tvip.stubs.Launch;
import tv.tvip.stubs.ShadowInputManagerGlobal;
import tv.tvip.stubs.ShadowTvipStbJni;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Running this both before and after every test stops static values set by one test, such as
     * launcher mode or the current surface, from leaking into the next.
     */
    @Before
    @After
    public void clearStatics() {
        JavaProxy.isLauncherMode = false;
        JavaProxy.loadingCompleteListener = null;
        MediaPlayerStatus.mCurrentSurfaceView = null;
        ShadowTvipStbJni.reset();
        ShadowInputManagerGlobal.reset();
    }

    /**
     * Calls every callback registered on the view's fake holder and hands each one the given
     * holder. That holder may differ from the view's own, so a test can supply one that yields a
     * real Surface. Passing created false sends surfaceDestroyed instead.
     */
    public static void surfaceCreated(SurfaceView view, SurfaceHolder holder, boolean created) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void launcherInstallsResourcesStartsNativeActivityAndShowsPlayerOnLoadingComplete() throws Exception {
        // The launcher copies the resources asset folder into the files folder and starts
        // TvipNativeActivity; README.txt is the copied asset file that is checked.
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        Launch.settle();
        assertTrue(new File(activity.getFilesDir(), "resources/README.txt").exists());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvipNativeActivity.class.getName(), started.getComponent().getClassName());

        // The activity must have set the listener by this point, or this call throws. The
        // visibility change is seen only after the main looper is idled.
        JavaProxy.loadingCompleteListener.onAppLoadingComplete();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerSurface).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bootImage).getVisibility());

        // the native activity's surface becomes current before this one goes
        SurfaceView player = activity.findViewById(R.id.playerSurface);
        // Order matters here. The second surface is created while the first is still alive, and
        // then the first is destroyed; the current surface must stay the newer one rather than be
        // cleared.
        surfaceCreated(player, player.getHolder(), true);
        SurfaceView nativeSurface = new SurfaceView(activity);
        // Building a controller is what registers callbacks on this surface's holder; without it,
        // the surfaceCreated call below would reach nothing.
        new MediaPlayerController(nativeSurface, null);
        surfaceCreated(nativeSurface, nativeSurface.getHolder(), true);
        surfaceCreated(player, player.getHolder(), false);
        assertSame(nativeSurface, MediaPlayerStatus.mCurrentSurfaceView);
    }

    @Test
    public void nativeActivityOffABoxHidesBootImageAndTracksItsSurfaces() {
        // Off a box the manufacturer is not TVIP, so once the main looper is idled the activity
        // hides the boot image and marks loading complete without any loadingCompleteListener
        // call.
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bootImage).getVisibility());
        assertTrue(activity.mAppLoadingCompleted);

        SurfaceView player = activity.findViewById(R.id.playerSurface);
        surfaceCreated(player, player.getHolder(), true);
        assertSame(player, MediaPlayerStatus.mCurrentSurfaceView);

        // The UI surface is expected as the third child of rootLayout, so reordering the layout
        // breaks this index.
        SurfaceView ui = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.rootLayout)).getChildAt(2);
        assertTrue(ui instanceof TvipUiSurface);
        // Robolectric's holder has no Surface: this one hands out a real one.
        Surface surface = new Surface();
        // The proxy answers every SurfaceHolder method with the same Surface, so whichever holder
        // method the UI surface calls to fetch its Surface yields this one.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> surface);
        surfaceCreated(ui, holder, true);
        // Creating the UI surface hands its Surface to the native layer, recorded in
        // ShadowTvipStbJni.uiSurface, and destroying the surface sets that back to null.
        assertSame(surface, ShadowTvipStbJni.uiSurface);
        surfaceCreated(ui, holder, false);
        assertNull(ShadowTvipStbJni.uiSurface);
    }

    @Test
    public void nativeActivityOnABoxIsTransparent() {
        // With the manufacturer set to TVIP, the activity runs as on a box and asks for a
        // transparent pixel format for its window.
        ShadowBuild.setManufacturer("TVIP");
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).setup().get();
        assertEquals(PixelFormat.TRANSPARENT, activity.getWindow().getAttributes().format);
    }

    @Test
    public void packageBroadcastAfterStartReachesNativeOnceAfterARestart() {
        // stop() followed by start() goes through a restart. A count of exactly one event after
        // the broadcast shows the package receiver is not registered twice across it.
        Robolectric.buildActivity(TvipNativeActivity.class).setup().stop().start();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowTvipStbJni.appsUpdatedEvents);
    }

    @Test
    public void launcherModeInjectsHomeOrOnABoxPower() throws Exception {
        // In launcher mode each new intent becomes an injected key, and a plain intent gives HOME.
        JavaProxy.isLauncherMode = true;
        Robolectric.buildActivity(TvipNativeActivity.class).setup().newIntent(new Intent());
        Launch.settle();
        assertEquals(KeyEvent.KEYCODE_MOVE_HOME, ((KeyEvent) ShadowInputManagerGlobal.injectedEvents.get(0)).getKeyCode());

        // The list is cleared so that the second activity's injections start at index 0.
        ShadowInputManagerGlobal.injectedEvents.clear();
        ShadowBuild.setManufacturer("TVIP");
        // On a box, the tvip_power extra gives a POWER key instead, injected as a down event
        // followed by an up event.
        Robolectric.buildActivity(TvipNativeActivity.class).setup()
                .newIntent(new Intent().putExtra("tvip_power", true));
        Launch.settle();
        KeyEvent down = (KeyEvent) ShadowInputManagerGlobal.injectedEvents.get(0);
        KeyEvent up = (KeyEvent) ShadowInputManagerGlobal.injectedEvents.get(1);
        assertEquals(KeyEvent.KEYCODE_POWER, down.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
    }

    @Test
    public void pendingInstallOpensOnlyTheSystemInstaller() {
        // Two pending-user-action results are delivered, each naming a confirm activity in a
        // different package. Both components are registered, so either one could resolve.
        ActivityController<TvipNativeActivity> controller = Robolectric.buildActivity(TvipNativeActivity.class).setup();
        for (String installer : new String[] {"com.example.installer", "com.android.packageinstaller"}) {
            ComponentName component = new ComponentName(installer, installer + ".Confirm");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
            controller.newIntent(new Intent("apk_update_action")
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent().setComponent(component)));
        }
        // Only the system installer's activity is started: the first queued start names
        // com.android.packageinstaller, and no second start follows.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.android.packageinstaller", started.getComponent().getPackageName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void audioFocusIsAskedOnStartAndGivenUpOnStop() {
        // ShadowAudioManager records focus requests and abandons, so the test can check which
        // listener each one used.
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        for (Class<? extends Activity> type : new Class[] {TvipNativeActivity.class, MediaPlayerActivity.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            // The activity itself is the focus listener: setup asks for focus with it, and stop()
            // gives focus up with the same object.
            assertSame(controller.get(), audio.getLastAudioFocusRequest().listener);
            controller.stop();
            assertSame(controller.get(), audio.getLastAbandonedAudioFocusListener());
        }
    }
}
