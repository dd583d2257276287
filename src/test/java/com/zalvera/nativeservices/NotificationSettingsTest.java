/*
 * Tests the notification settings. Utils opens the system's per-app notification settings screen,
 * and NotificationSettingsActivity shows a preference screen for the 'main' channel. The screen
 * writes default shared preferences that NotificationChannels.notificationDataForChannel then
 * applies to a Notification.Builder. Each preference key is the MAIN prefix plus a suffix such as
 * .sound, .importance, .vibrate or .disabled.
 */
package com.zalvera.nativeservices;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zalvera.nativeservices.internal.NotificationChannels;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    /**
     * Prefix of every preference key for the 'main' channel.
     */
    private static final String MAIN = "com.zalvera.nativeservices.notifications.channels.main";
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final App app = new App();

    private Notification applyChannel(boolean expectedShown) {
        Notification.Builder builder = new Notification.Builder(context);
        // The boolean says whether the channel lets the notification be shown; it is false once
        // the channel is disabled.
        assertEquals(expectedShown, NotificationChannels.notificationDataForChannel(context, "main", builder));
        return builder.build();
    }

    @Test
    public void showNotificationSettingsOpensTheSystemScreen() {
        app.launchGame();
        Utils.showNotificationSettings();
        // The settings intent is read back from the launched game activity, so the game must be
        // running.
        Intent intent = shadowOf(app.game.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(context.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsScreenStoresWhatTheChannelApplies() {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Main", fragment.findPreference(MAIN).getTitle().toString());
        assertEquals("Sound", fragment.findPreference(MAIN + ".sound").getTitle().toString());
        // Importance starts at Medium.
        assertEquals("Medium", fragment.findPreference(MAIN + ".importance").getSummary().toString());

        // With default settings the channel adds the default notification sound and vibration.
        Notification shown = applyChannel(true);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.sound);
        assertTrue((shown.defaults & Notification.DEFAULT_VIBRATE) != 0);

        ListPreference importance = (ListPreference) fragment.findPreference(MAIN + ".importance");
        importance.performClick(fragment.getPreferenceScreen());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 3 of the importance list is Low, and choosing it stores the string "-1".
        CheckedTextView low = (CheckedTextView) choices.getAdapter().getView(3, null, choices);
        assertEquals("Low", low.getText().toString());
        choices.performItemClick(low, 3, 3);
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(context).getString(MAIN + ".importance", null));
        // At Low neither a sound nor any defaults are applied.
        Notification silent = applyChannel(true);
        assertNull(silent.sound);
        assertEquals(0, silent.defaults);

        // Written directly, not through the screen: importance "1" with vibration off gives a
        // sound and DEFAULT_SOUND plus DEFAULT_LIGHTS, but no DEFAULT_VIBRATE.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(MAIN + ".importance", "1").putBoolean(MAIN + ".vibrate", false).commit();
        Notification high = applyChannel(true);
        assertNotNull(high.sound);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, high.defaults);

        ((SwitchPreference) fragment.findPreference(MAIN + ".disabled")).setChecked(true);
        // With the disabled switch on, the channel refuses the notification and the vibrate option
        // is no longer enabled.
        applyChannel(false);
        assertFalse(fragment.findPreference(MAIN + ".vibrate").isEnabled());
    }
}
