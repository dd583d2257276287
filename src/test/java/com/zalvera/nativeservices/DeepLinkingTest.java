/*
 * Tests DeepLinking.getDeepLink. It reads Firebase Dynamic Links data from the game activity's
 * intent and reports to Unity an OnDynamicLink message whose JSON holds either 'link' or 'error'.
 * The reply comes asynchronously, so awaitDynamicLinkMessage polls the recorded messages while
 * idling the main looper.
 */
package com.zalvera.nativeservices;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingTest {
    @Rule
    public final App app = new App();

    @Before
    public void setUp() {
        app.launchGame();
        // Drops messages sent during launch, so only the deep link reply is counted.
        app.messages.clear();
    }

    private JSONObject awaitDynamicLinkMessage() throws Exception {
        // At most 100 rounds of 50 ms, about five seconds. Each round idles the main looper so
        // posted callbacks can deliver.
        for (int i = 0; i < 100 && app.messages.isEmpty(); i++) {
            Thread.sleep(50);
            App.idle();
        }
        assertEquals(1, app.messages.size());
        // A limit of 2 keeps any colons inside the JSON, as in URLs, in the second part.
        String[] message = app.messages.get(0).split(":", 2);
        assertEquals("OnDynamicLink", message[0]);
        return new JSONObject(message[1]);
    }

    @Test
    public void dynamicLinkOfTheGameIntentIsSent() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The serialized DynamicLinkData goes under the extra key the SDK reads. The expected
        // 'link' is its deep link, not the short link.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://game.page.link/abc",
                "https://game.example.com/invite?from=ann", 0, 0L, new Bundle(), Uri.EMPTY),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        app.game.get().setIntent(intent);

        DeepLinking.getDeepLink();

        assertEquals("https://game.example.com/invite?from=ann", awaitDynamicLinkMessage().getString("link"));
    }

    @Test
    public void failureOfTheSdkIsSentWithItsError() throws Exception {
        // Without link data in the intent the SDK call fails, and the message carries a null link
        // and a non-empty error.
        DeepLinking.getDeepLink();

        JSONObject json = awaitDynamicLinkMessage();
        assertTrue(json.isNull("link"));
        assertTrue(json.getString("error").length() > 0);
    }
}
