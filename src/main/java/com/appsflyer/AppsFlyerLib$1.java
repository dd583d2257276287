/*
 * Callback that merges a received string map into a shared attribution map, saves it as JSON
 * through AppsFlyerLib.access$3000 if the context is still reachable, and then passes it to
 * AppsFlyerLib.access$4700. On error it saves the map without merging and forwards the error
 * string to AppsFlyerLib.ˏॱ, but only when that field is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    /**
     * Held weakly so this callback does not keep the Context alive; once it is collected, nothing
     * is saved.
     */
    private WeakReference contextRef;

    AppsFlyerLib$1(AppsFlyerLib app, Map map, WeakReference contextRef) {
        this.appsFlyerLib = app;
        this.attributionData = map;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˊ(Map<String, String> conversionDataMap) {
        // Incoming values overwrite existing entries with the same key, and the shared map is
        // changed in place.
        for (String key : conversionDataMap.keySet()) {
            this.attributionData.put(key, conversionDataMap.get(key));
        }
        saveAttribution(this.attributionData);
        AppsFlyerLib.access$4700(this.attributionData);
    }

    @Override
    public final void ˎ(String error) {
        if (AppsFlyerLib.ˏॱ != null) {
            saveAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    // Stores the attribution data as JSON under "deeplinkAttribution" while the context is still alive.
    private void saveAttribution(Map<String, String> attributionDataMap) {
        if (this.contextRef.get() != null) {
            AppsFlyerLib.access$3000((Context) this.contextRef.get(), "deeplinkAttribution", new JSONObject(attributionDataMap).toString());
        }
    }
}
