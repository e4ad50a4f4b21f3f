// The start: does the host's part and no more. Starts the launcher activity of the manifest or,
// with -Durl=ADDRESS, the Browser on that address; starts each activity that a shown one starts;
// lets the main looper and AsyncTasks run; prints each activity shown with its view tree.
package tv.tvip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import tv.tvip.browser.Browser;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        Intent intent;
        if (url == null || url.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        } else {
            intent = new Intent(app, Browser.class).setData(Uri.parse(url));
        }
        Activity activity = null;
        while (intent != null) {
            activity = start(intent);
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (activity instanceof Browser) {
            WebView webView = ((Browser) activity).getTargetWebView();
            String loaded = shadowOf(webView).getLastLoadedUrl();
            System.out.println("Loaded: " + loaded);
            WebResourceResponse response = shadowOf(webView).getWebViewClient()
                    .shouldInterceptRequest(webView, loaded);
            if (response == null) {
                System.out.println("Not intercepted");
            } else {
                String page = Browser.readFile(response.getData());
                System.out.println(page.substring(0, Math.min(page.length(), 2000)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        System.out.println("Shown: " + type.getName());
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    // Runs the main looper and the AsyncTasks posted so far, until both are quiet.
    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> done = new FutureTask<>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        System.out.println(indent + view.getClass().getName() + id + " " + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
