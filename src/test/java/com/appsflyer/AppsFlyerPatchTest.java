/*
 * Robolectric tests of AppsFlyerLib$1. Each instance is built from an attribution map and a weak
 * reference to the application context. A test either assigns an anonymous
 * AppsFlyerConversionListener to the static AppsFlyerLib.ˏॱ or leaves it null. The listener
 * appends each call it receives to the calls list. The test then checks that list and the
 * 'deeplinkAttribution' shared preference.
 */
package com.appsflyer;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerPatchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records each listener call as 'attribution <json>' or 'failure <error>', and the assertions
     * compare the whole list.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        // The field is static, so without this reset a listener set by one test would still be
        // installed in the next.
        AppsFlyerLib.ˏॱ = null;
    }

    private void listen() {
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                calls.add("attribution " + new JSONObject(attributionData));
            }

            @Override
            public void onAttributionFailure(String error) {
                calls.add("failure " + error);
            }
        };
    }

    private AppsFlyerLib$1 callback(Map<String, String> attribution) {
        // A fresh AppsFlyerLib is created each time, and the context is wrapped in a WeakReference
        // as the constructor takes it.
        return new AppsFlyerLib$1(new AppsFlyerLib(), attribution, new WeakReference<>(context));
    }

    private String saved() {
        // Null when the key was never written, which the failure test relies on.
        return context.getSharedPreferences(AppsFlyerLib.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
    }

    @Test
    public void conversionDataIsMergedSavedAndHandedOn() throws Exception {
        listen();
        // A mutable HashMap, not the immutable singleton map itself; the stored JSON later holds
        // both this 'link' entry and the 'campaign' entry passed below.
        Map<String, String> attribution = new HashMap<>(Collections.singletonMap("link", "https://game.onelink.me/x"));
        callback(attribution).ˊ(Collections.singletonMap("campaign", "spring"));

        JSONObject stored = new JSONObject(saved());
        assertEquals("spring", stored.getString("campaign"));
        assertEquals("https://game.onelink.me/x", stored.getString("link"));
        // The listener must get exactly one call, and its JSON text must equal what was stored.
        assertEquals(Collections.singletonList("attribution " + stored), calls);
    }

    @Test
    public void failureIsSavedAndReportedOnlyToAListener() throws Exception {
        // With no listener installed, the test expects nothing stored and no call recorded.
        callback(new HashMap<>(Collections.singletonMap("link", "a"))).ˎ("timeout");
        assertNull(saved());
        assertEquals(0, calls.size());

        // Once a listener is set, the same failure stores the attribution map and reports the
        // error string as given.
        listen();
        callback(new HashMap<>(Collections.singletonMap("link", "b"))).ˎ("timeout");
        assertEquals("b", new JSONObject(saved()).getString("link"));
        assertEquals(Collections.singletonList("failure timeout"), calls);
    }
}
