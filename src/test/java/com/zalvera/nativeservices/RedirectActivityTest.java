/*
 * Checks that RedirectActivity, opened by a notification tap, passes the tap's action, data URI
 * and localNotificationData extra on to UnityPlayerActivity and then finishes itself. tap() builds
 * that intent and assertCarriesTap checks the intent the redirect started. The first test launches
 * a game activity through the App rule beforehand; the second runs without one, and both expect
 * the same forwarded intent.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedirectActivityTest {
    @Rule
    public final App app = new App();

    /**
     * The action, the data URI and the JSON string extra each differ from the defaults, so
     * assertCarriesTap can see that every one of them was copied across unchanged.
     */
    private Intent tap() {
        return new Intent(RuntimeEnvironment.getApplication(), RedirectActivity.class)
                .setAction("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION.1")
                .setData(Uri.parse("game://level/3"))
                .putExtra("localNotificationData", "{\"reward\":5}");
    }

    private static void assertCarriesTap(Intent started) {
        assertEquals("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION.1", started.getAction());
        assertEquals("game://level/3", started.getDataString());
        assertEquals("{\"reward\":5}", started.getStringExtra("localNotificationData"));
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tapIsHandedToTheRunningGameActivity() {
        Activity game = app.launchGame();

        // Only create() runs, with no start or resume, so the redirect must have started the game
        // activity and called finish by the end of onCreate.
        Activity redirect = Robolectric.buildActivity(RedirectActivity.class, tap()).create().get();

        Intent started = shadowOf(redirect).getNextStartedActivity();
        assertCarriesTap(started);
        // This compares identity, not equality: a copy of the intent with equal fields held by the
        // game activity would fail here.
        assertSame(started, game.getIntent());
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void tapStartsTheLaunchIntentWhenTheGameIsNotRunning() {
        Activity redirect = Robolectric.buildActivity(RedirectActivity.class, tap()).create().get();

        assertCarriesTap(shadowOf(redirect).getNextStartedActivity());
        assertTrue(redirect.isFinishing());
    }
}
