package tv.tvip.app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Java side of the native app. The native app reads and sets these fields itself and calls
 * loadingCompleteListener.onAppLoadingComplete() once its UI has loaded.
 */
public class JavaProxy {
    private static final String TAG = "JavaProxy";

    public interface OnAppLoadingCompleteListener {
        void onAppLoadingComplete();
    }

    public static Activity mediaPlayerActivity;
    public static OnAppLoadingCompleteListener loadingCompleteListener;
    public static boolean isLauncherMode = false;

    public static boolean isTvipStb() {
        return "TVIP".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void installResources() {
        installAssets("resources");
    }

    public static void installProvisioning() {
        installAssets("provisioning");
    }

    // Copies each file of the assets folder into a folder of the same name under the files folder.
    private static void installAssets(String folder) {
        AssetManager assets = TvipApplication.getInstance().getAssets();
        File target = new File(TvipApplication.getInstance().getFilesDir(), folder);
        try {
            target.mkdirs();
            byte[] buffer = new byte[8192];
            for (String name : assets.list(folder)) {
                InputStream in = assets.open(folder + "/" + name);
                OutputStream out = new FileOutputStream(new File(target, name));
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't install " + folder, e);
        }
    }
}
