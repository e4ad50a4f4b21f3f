// Stand-in for the native side of tv.tvip.jni.TvipPlayerJni: keeps the urls passed to playUrl.
package tv.tvip.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import tv.tvip.jni.TvipPlayerJni;

@Implements(TvipPlayerJni.class)
public class ShadowTvipPlayerJni {
    public static final List<String> urls = new ArrayList<>();

    @Implementation
    protected void playUrl(String url) {
        urls.add(url);
    }

    // Robolectric resets none of a project's own shadows: tests call this.
    public static void reset() {
        urls.clear();
    }
}
