/*
 * Tests how the plug-in reacts to the game activity's lifecycle and to network and configuration
 * changes. The results are read through ActivityLifecycleListener, NativeServicesRuntimeReceiver
 * and the messages recorded by App. Network state is faked through Robolectric's
 * ConnectivityManager shadow. A CONNECTIVITY_ACTION broadcast followed by a looper idle lets the
 * receiver see each change. Configuration messages carry a JSON snapshot of the keyboard,
 * multi-window mode and display metrics.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final App app = new App();

    private void setNetwork(int type, int subtype) {
        // A negative type means no active network and gives null info. Any other value gives a
        // connected network of that type and subtype.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private void changeNetwork(int type, int subtype) {
        setNetwork(type, subtype);
        // Setting the shadow alone notifies nobody; the broadcast and idle are what make the
        // receiver pick up the change.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.idle();
    }

    @Test
    public void resumeAndPauseOfTheLaunchActivity() {
        android.app.NotificationManager nm = context.getSystemService(android.app.NotificationManager.class);
        // A notification posted before launch, which the test expects to be cleared once the game
        // resumes.
        nm.notify(7, new Notification.Builder(context, "main").setSmallIcon(android.R.drawable.btn_default).build());
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);

        Activity game = app.launchGame();

        assertTrue(ActivityLifecycleListener.isApplicationActive());
        assertEquals(0, shadowOf(nm).size());
        // Wi-Fi set before launch is read at resume, with no broadcast needed.
        assertEquals("wifi", NativeServicesRuntimeReceiver.getNetworkType());

        // A shortcut action replaces the intent, and after pause the activity's intent is expected
        // to be back to ACTION_MAIN.
        game.setIntent(new Intent("com.zalvera.nativeservices.shortcuts.PLAY"));
        app.game.pause();
        assertFalse(ActivityLifecycleListener.isApplicationActive());
        assertEquals(Intent.ACTION_MAIN, game.getIntent().getAction());

        // The network is changed while paused without a broadcast. Resume then reads it again and
        // reports LTE as 4g.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        app.messages.clear();
        app.game.resume();
        assertEquals("[OnNetworkChanged:4g]", app.messages.toString());
    }

    @Test
    public void networkChangesAreReportedByType() {
        app.launchGame();
        // Starts from no network, so the first case is a real change.
        changeNetwork(-1, 0);
        // Pairs of network type and mobile subtype, where -1 means no network.
        int[][] cases = {
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR},
                {ConnectivityManager.TYPE_ETHERNET, 0},
                {ConnectivityManager.TYPE_BLUETOOTH, 0},
                {-1, 0},
                {ConnectivityManager.TYPE_WIFI, 0}};
        // Expected names in case order: EDGE gives 2g, UMTS 3g, LTE 4g, NR unknown, ethernet,
        // Bluetooth unknown, no network none, and Wi-Fi wifi.
        String[] expected = {"2g", "3g", "4g", "unknown", "ethernet", "unknown", "none", "wifi"};
        for (int i = 0; i < cases.length; i++) {
            app.messages.clear();
            changeNetwork(cases[i][0], cases[i][1]);
            assertEquals("[OnNetworkChanged:" + expected[i] + "]", app.messages.toString());
        }
        // Wi-Fi again after the last case is no change, so no message may be sent.
        app.messages.clear();
        changeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("[]", app.messages.toString());
    }

    @Test
    public void keyboardAndMultiWindowChangesSendTheConfiguration() throws Exception {
        Activity game = app.launchGame();
        app.messages.clear();

        Configuration config = new Configuration(game.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // A QWERTY keyboard that is not hidden is expected to set hasQwertyKeyboard to true.
        app.game.configurationChange(config);

        assertEquals(1, app.messages.size());
        String[] message = app.messages.get(0).split(":", 2);
        assertEquals("OnConfigurationChanged", message[0]);
        JSONObject json = new JSONObject(message[1]);
        assertTrue(json.getBoolean("hasQwertyKeyboard"));
        assertFalse(json.getBoolean("inMultiWindowMode"));
        assertEquals(1.0, json.getJSONObject("displayMetrics").getJSONObject("safeInset").getDouble("width"), 0);

        app.messages.clear();
        // Only multi-window mode differs from the last report, and that alone triggers a new
        // message.
        shadowOf(game).setInMultiWindowMode(true);
        app.game.configurationChange(config);
        assertTrue(new JSONObject(app.messages.get(0).split(":", 2)[1]).getBoolean("inMultiWindowMode"));

        // Repeating the same configuration sends nothing, so a message depends on some reported
        // value changing.
        app.messages.clear();
        app.game.configurationChange(config);
        assertEquals("[]", app.messages.toString());

        View decor = game.getWindow().getDecorView();
        // Swapping the decor view's width and height mimics a rotation. The reported metrics must
        // follow the decor view's new size, not the old one.
        decor.layout(0, 0, decor.getHeight(), decor.getWidth()); // rotated
        app.game.configurationChange(config);
        JSONObject metrics = new JSONObject(app.messages.get(0).split(":", 2)[1]).getJSONObject("displayMetrics");
        assertEquals(decor.getWidth() + "x" + decor.getHeight(), metrics.getInt("width") + "x" + metrics.getInt("height"));
    }
}
