/*
 * Checks that MainActivity registers both plugins under the names the web layer uses by sending
 * each one input it must reject. An unregistered name would make the bridge throw
 * NoSuchMethodException and fail the test instead.
 */
package com.velrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothPluginsUnderTheirWebNames() throws Exception {
        MainActivity app = WebLayerExample.start();
        assertEquals("rejected: empty_url", WebLayerExample.await(
                app.callPluginMethod("ExternalLink", "open", new JSONObject())));
        assertEquals("rejected: empty_url", WebLayerExample.await(
                app.callPluginMethod("ExternalLink", "open", new JSONObject().put("url", " \t"))));
        // Neither the absent url nor the blank one may start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("rejected: missing_params", WebLayerExample.await(
                app.callPluginMethod("FileExport", "save", new JSONObject().put("filename", "  ").put("base64", ""))));
    }
}
