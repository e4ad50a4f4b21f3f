// Stand-in for android.app.NativeActivity's loading of libtvipapp, which can't load here: onCreate
// runs Activity.onCreate only, then reports what libtvipapp reports once its UI has loaded.
package tv.tvip.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import tv.tvip.app.JavaProxy;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity mRealActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike NativeActivity, whose onCreate also takes the window's surface and input queue
        // and loads the native library, this runs Activity.onCreate only.
        reflector(ActivityReflector.class, mRealActivity).onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (JavaProxy.loadingCompleteListener != null) {
                    JavaProxy.loadingCompleteListener.onAppLoadingComplete();
                }
            }
        });
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
