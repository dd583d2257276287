// Stand-in for the AppsFlyer SDK's AppsFlyerLib: the registered conversion listener and the two
// accessors that the patched AppsFlyerLib$1 calls. It must hold no anonymous class (AppsFlyerLib$1 is the patch).
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    static final String PREFERENCES_NAME = "appsflyer-data";

    static AppsFlyerConversionListener ˏॱ;

    // Stores the value under its key in the SDK's preferences of that context
    static void access$3000(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    // Hands the attribution on to the registered conversion listener
    static void access$4700(Map<String, String> attributionData) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attributionData);
        }
    }
}
