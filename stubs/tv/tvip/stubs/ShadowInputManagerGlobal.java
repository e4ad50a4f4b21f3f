// Stand-in for the system's key injection (where Instrumentation.sendKeyDownUpSync goes), which
// Robolectric drops: keeps the injected key events.
package tv.tvip.stubs;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowInputManagerGlobal extends org.robolectric.shadows.ShadowInputManagerGlobal {
    public static final List<InputEvent> injectedEvents = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        injectedEvents.add(event);
        return true;
    }

    // Robolectric resets none of a project's own shadows: tests call this.
    public static void reset() {
        injectedEvents.clear();
    }
}
