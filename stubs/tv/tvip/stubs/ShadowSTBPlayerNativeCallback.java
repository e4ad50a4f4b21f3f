// Stand-in for the native player core's side of tv.tvip.libtvip.STBPlayerNativeCallback: keeps
// the states passed to setState, in order.
package tv.tvip.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import tv.tvip.libtvip.STBPlayerNativeCallback;
import tv.tvip.libtvip.STBPlayerNativeCallback.STBPlayerState;

@Implements(STBPlayerNativeCallback.class)
public class ShadowSTBPlayerNativeCallback {
    public static final List<STBPlayerState> states = new ArrayList<>();

    @Implementation
    protected static void setState(STBPlayerState state) {
        states.add(state);
    }

    // Robolectric resets none of a project's own shadows: tests call this.
    public static void reset() {
        states.clear();
    }
}
