/*
 * Replaces the stock Preferences plugin so that each get call runs on the UI thread; all other
 * methods are inherited unchanged.
 */
package com.lanrovo.mobile;

import com.capacitorjs.plugins.preferences.PreferencesPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Preferences")
public class MobilePreferencesPlugin extends PreferencesPlugin {
    @Override @PluginMethod
    public void get(PluginCall call) { getActivity().runOnUiThread(() -> super.get(call)); }
}
