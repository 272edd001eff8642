/*
 * Stand-in for Capacitor's JSObject, under the short name the app's build gives it: the JSON
 * object that a plugin resolves a call with.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class he extends JSONObject {

    public void c(String key, int value) {
        set(key, value);
    }

    public void e(String key, String value) {
        set(key, value);
    }

    public void f(String key, boolean value) {
        set(key, value);
    }

    private void set(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
