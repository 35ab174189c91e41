/*
 * Launches whichever activity the manifest names as launcher, lets three seconds of simulated
 * main-looper time run so posted work can finish, then prints the activity class, title text, last
 * URL loaded into the WebView, whether the page bridge is registered as AndroidNativeInterface,
 * and the latest toast. Nothing is asserted.
 */
package com.mz.mktl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Starts the app as the home screen does and prints what shows (README: "Start"); not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast is unchecked because the class name is only known at run time from the launch
        // intent.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity act = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        WebView webView = act.findViewById(R.id.webView);
        System.out.println("activity:  " + launcher.getName());
        System.out.println("title:     " + ((TextView) act.findViewById(R.id.tvTitle)).getText());
        System.out.println("loaded:    " + shadowOf(webView).getLastLoadedUrl());
        String name = "AndroidNativeInterface";
        System.out.println("interface: " + (shadowOf(webView).getJavascriptInterface(name) != null ? name : "none"));
        System.out.println("toast:     " + ShadowToast.getTextOfLatestToast());
    }
}
