/*
 * Stand-in for Capacitor's Plugin base class, under the short name the app's build gives it. The
 * bridge hands each plugin its activity, which is both the plugin's context and its activity.
 */
package unnamed;

import android.content.Context;

public class gi {

    private f2 activity;

    /** Called by the bridge once, when it creates the plugin. */
    public void load(f2 activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public f2 getActivity() {
        return activity;
    }
}
