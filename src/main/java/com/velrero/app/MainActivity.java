/*
 * The app's only activity: the Capacitor bridge that hosts the web layer, with both plugins
 * registered so that its ExternalLink and FileExport calls reach them.
 */
package com.velrero.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExternalLinkPlugin.class);
        registerPlugin(FileExportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
