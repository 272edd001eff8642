/*
 * Stand-in for AndroidX's AppCompatActivity, under the short name the app's build gives it: the
 * activity that a plugin's getActivity() returns. A plain android.app.Activity here.
 */
package unnamed;

import android.app.Activity;

public class f2 extends Activity {
}
