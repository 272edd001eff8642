/*
 * Stand-in for Capacitor's PluginCall, under the short name the app's build gives it: the options
 * that the web layer sent with one call, and the one answer that goes back to it.
 */
package unnamed;

import org.json.JSONObject;

public class hi {

    /** Set by a plugin method that answers later, after it has returned (keep-alive). */
    public boolean f;

    private final JSONObject options;
    private volatile String answer;

    public hi(JSONObject options) {
        this.options = options;
    }

    /** The option under key when it is a string; otherwise, or when absent, def. */
    public String e(String key, String def) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : def;
    }

    /** Rejects the call; the web layer sees the message. */
    public void f(String message, String code, Exception exception) {
        answer = "rejected: " + message;
    }

    /** Resolves the call with ret. */
    public void h(he ret) {
        answer = ret.toString();
    }

    /** What the web layer receives: the resolved JSON, or "rejected: " and the message; null until then. */
    public String answer() {
        return answer;
    }
}
