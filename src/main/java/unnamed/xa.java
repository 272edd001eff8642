/*
 * Shows a plugin's toast on the UI thread: which 0 is ExternalLink's short toast
 * (ExternalLinkPlugin.e), 1 FileExport's long one (FileExportPlugin.c).
 */
package unnamed;

import com.velrero.app.ExternalLinkPlugin;
import com.velrero.app.FileExportPlugin;

public final class xa implements Runnable {

    private final f2 a;
    private final String b;
    private final byte c;

    public xa(f2 activity, String text, byte which) {
        a = activity;
        b = text;
        c = which;
    }

    @Override
    public void run() {
        if (c == 0) {
            ExternalLinkPlugin.e(a, b);
        } else {
            FileExportPlugin.c(a, b);
        }
    }
}
