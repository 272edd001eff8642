/*
 * The ExternalLink plugin's two Runnables for a link without a known video id: the first, on a
 * worker thread, resolves the link (ExternalLinkPlugin.d); the second, posted back to the UI
 * thread, launches Douyin with what was found (ExternalLinkPlugin.c).
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.velrero.app.ExternalLinkPlugin;

public final class wa implements Runnable {

    private final boolean a;
    private final ExternalLinkPlugin b;
    private final String c;
    private final Activity d;
    private final hi e;
    private final String f;
    private final Context g;
    private final String h;

    /** Resolves url on the worker thread; activity is where the launch is posted back to. */
    public wa(ExternalLinkPlugin plugin, String url, Activity activity, hi call, String pkg, Context ctx) {
        this(true, plugin, url, activity, call, pkg, ctx, null);
    }

    /** Launches Douyin on the UI thread for awemeId, null when none was found, or for url. */
    public wa(ExternalLinkPlugin plugin, String awemeId, hi call, String pkg, Context ctx, String url) {
        this(false, plugin, awemeId, null, call, pkg, ctx, url);
    }

    private wa(boolean resolve, ExternalLinkPlugin plugin, String text, Activity activity, hi call,
               String pkg, Context ctx, String url) {
        a = resolve;
        b = plugin;
        c = text;
        d = activity;
        e = call;
        f = pkg;
        g = ctx;
        h = url;
    }

    @Override
    public void run() {
        if (a) {
            ExternalLinkPlugin.d(b, c, d, e, f, g);
        } else {
            ExternalLinkPlugin.c(b, c, e, f, g, h);
        }
    }
}
