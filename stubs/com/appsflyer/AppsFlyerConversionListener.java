// Stand-in for the AppsFlyer SDK's conversion listener, which the game implements.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
