/*
 * The web layer's part, to try a plugin by hand: starts MainActivity under Robolectric, marks the
 * packages in -Dinstalled as installed, sends -Dcall (Plugin.method) with the JSON in -Doptions
 * through the bridge, and prints the answer and what the device was asked to do. Its name keeps
 * it out of `mvn test`; the README gives the command. The tests start the app the same way.
 */
package com.velrero.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import unnamed.hi;

@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = start(System.getProperty("installed", "").split(","));
        String[] name = System.getProperty("call", "ExternalLink.open").split("\\.");
        String answer = await(activity.callPluginMethod(name[0], name[1],
                new JSONObject(System.getProperty("options", "{}"))));
        System.out.println("answer: " + answer);
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i.getAction() + " " + i.getData() + " package="
                    + i.getPackage() + " text=" + i.getStringExtra(Intent.EXTRA_TEXT));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        System.out.println("clipboard: " + (cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText() : null));
        if (answer != null && answer.contains("\"bytes\"")) {
            try (InputStream in = activity.getContentResolver()
                    .openInputStream(Uri.parse(new JSONObject(answer).getString("uri")))) {
                System.out.println("bytes read back: " + in.readAllBytes().length);
            }
        }
    }

    /** Marks the packages as installed, then starts MainActivity. */
    static MainActivity start(String... installed) {
        for (String pkg : installed) {
            if (pkg.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the call is answered, for ten seconds at most; null if it never is. */
    static String await(hi call) throws InterruptedException {
        for (int i = 0; call.answer() == null && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (call.answer() == null) Thread.sleep(50);
        }
        return call.answer();
    }
}
