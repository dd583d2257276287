/*
 * Tests the plug-in's NotificationManager. It either posts a notification at once or, when the
 * JSON extras hold a future 'when', schedules it with AlarmManager and keeps a JSON list of
 * pending entries under a default shared preference key. Extras also choose the title, group,
 * channel, actions, a custom layout, and conditions that move or drop the scheduled time. setUp
 * pauses the game because a notification sent while it is resumed is not posted. The tests resume
 * it where they need that case.
 */
package com.zalvera.nativeservices;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Preference key for the JSON array of scheduled notifications; the helper reads '[]' when it
     * is absent.
     */
    private static final String SCHEDULED = "com.zalvera.nativeservices.scheduled_notifications";
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final App app = new App();
    private ShadowNotificationManager posted;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app.launchGame();
        app.game.pause(); // the game is in the background
        // Shadows record what was posted and scheduled, so the tests inspect them without real
        // delivery.
        posted = shadowOf(context.getSystemService(android.app.NotificationManager.class));
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
    }

    private static String scheduled() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(SCHEDULED, "[]");
    }

    @Test
    public void notificationIsPostedNow() throws Exception {
        long before = System.currentTimeMillis();
        // The extras give a title, a group, an id, one action and a comma-separated layout list.
        // The test expects views from notification_reward, with layout_args filling its reward
        // view.
        NotificationManager.showNotification("Your daily bonus is ready",
                "{\"title\":\"Daily bonus\",\"group\":\"rewards\",\"notification_id\":\"bonus\","
                        + "\"actions\":[{\"uri\":\"game://claim\",\"title\":\"Claim\"}],"
                        + "\"layout\":\"missing,notification_reward\",\"layout_args\":{\"reward\":\"<b>50</b> coins\"}}");

        // When notification_id is given, the posted id is its hash.
        Notification n = posted.getNotification("bonus".hashCode());
        assertEquals("Daily bonus", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your daily bonus is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The text is also set as big text, so it shows in full when expanded.
        assertEquals("Your daily bonus is ready", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("main", n.getChannelId());
        assertEquals("rewards", n.getGroup());
        // A group summary is posted as well, under the hash of the group name.
        assertNotNull(posted.getNotification("rewards".hashCode()));
        assertEquals("Claim", n.actions[0].title.toString());
        assertEquals("game://claim", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A tap goes through RedirectActivity, which carries the extras as localNotificationData.
        assertEquals(RedirectActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("bonus", new JSONObject(tap.getStringExtra("localNotificationData")).getString("notification_id"));

        // Inflates the custom view, where text1 shows the title.
        View custom = n.contentView.apply(context, new FrameLayout(context));
        assertEquals("Daily bonus", ((TextView) custom.findViewById(android.R.id.text1)).getText().toString());
        TextView reward = custom.findViewById(context.getResources().getIdentifier("reward", "id", context.getPackageName()));
        // The HTML bold markup in layout_args is rendered as plain text, '50 coins'.
        assertEquals("50 coins", reward.getText().toString());
        assertEquals(View.VISIBLE, reward.getVisibility());
        // The last show time recorded by Utils must fall between the call and this check.
        long shown = Utils.getNotificationShowTime();
        assertTrue(shown >= before && shown <= System.currentTimeMillis());
    }

    @Test
    public void titleChannelIdAndWhenNothingIsPosted() {
        // A title naming a string resource resolves to 'Share', and an unknown channel falls back
        // to main.
        NotificationManager.showNotification("Hi", "{\"title\":\"com_zalvera_nativeservices_share\",\"channel\":\"nope\"}");
        // Without notification_id, the id is the hash of the text.
        Notification n = posted.getNotification("Hi".hashCode());
        assertEquals("Share", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("main", n.getChannelId());
        // Without a group in the extras, the group is 'default'.
        assertEquals("default", n.getGroup());
        // Here, unlike the first test, no big text is set.
        assertNull(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

        // Extras that are not valid JSON post nothing, so the count stays at two.
        NotificationManager.showNotification("Bad extras", "{not json");
        assertEquals(2, posted.size()); // the notification and its group summary
        // Once the game is resumed, shown notifications are cleared and a new one is not posted.
        app.game.resume();
        NotificationManager.showNotification("While playing", null);
        assertEquals(0, posted.size());
    }

    @Test
    public void scheduledNotificationFiresAtItsTime() throws Exception {
        // One hour ahead, so the notification is scheduled, not posted.
        long when = System.currentTimeMillis() + 3600 * 1000;
        NotificationManager.showNotification("Energy is full", "{\"notification_id\":\"energy\",\"when\":" + when + "}");

        assertEquals(0, posted.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);
        // Each stored entry records its id, the hash of notification_id.
        assertEquals("energy".hashCode(), new JSONArray(scheduled()).getJSONObject(0).getInt("id"));

        // A boot broadcast to BackgroundReceiver schedules the stored entry again at the same
        // time, without adding a second entry.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BackgroundReceiver.class));
        App.idle();
        assertEquals(1, new JSONArray(scheduled()).length());
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);

        // Firing the alarm posts the notification and removes it from the stored list.
        alarms.fireAlarm(alarm);
        App.idle();
        assertEquals("Energy is full", posted.getNotification("energy".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[]", scheduled());
    }

    @Test
    public void whenConditionMovesOrDropsTheTime() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 20);
        cal.set(Calendar.MINUTE, 30);
        // Tomorrow at 20:30 local time, which lies outside the 9-18 period.
        long evening = cal.getTimeInMillis();
        NotificationManager.showNotification("Window", "{\"when\":" + evening + ",\"whenCondition\":{\"period\":\"9-18\"}}");
        // The expected time is moved to the next start of the period: 9:00 on the following day.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);

        // An expiry earlier than the time drops the first notification, and a time already past
        // drops the second. Neither is scheduled nor posted.
        NotificationManager.showNotification("Expired", "{\"when\":" + evening + ",\"whenCondition\":{\"expires\":" + (evening - 1) + "}}");
        NotificationManager.showNotification("Past", "{\"when\":" + (System.currentTimeMillis() - 1000) + "}");
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, posted.size());

        // With spaces around the dash, the period is not applied and the time stays as given.
        NotificationManager.showNotification("Spaced", "{\"when\":" + evening + ",\"whenCondition\":{\"period\":\"9 - 18\"}}");
        assertEquals(evening, alarms.getNextScheduledAlarm().triggerAtTime);

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // UTC+1, daylight saving in summer only
        try {
            Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            noon.clear();
            // January 15 of next year, so the time lies in the future and Berlin is on standard
            // time, UTC+1.
            noon.set(cal.get(Calendar.YEAR) + 1, Calendar.JANUARY, 15, 12, 0);
            // With local true, the UTC wall time is taken as local time. Noon in Berlin is 11:00
            // UTC, so the alarm is one hour earlier.
            NotificationManager.showNotification("Local noon", "{\"when\":" + noon.getTimeInMillis() + ",\"whenCondition\":{\"local\":true}}");
            assertEquals(noon.getTimeInMillis() - 3600 * 1000, alarms.getNextScheduledAlarm().triggerAtTime);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void clearAndCancelFutureNotifications() {
        // One notification is posted at once, and two future ones give two alarms.
        NotificationManager.showNotification("Shown", null);
        long when = System.currentTimeMillis() + 60000;
        NotificationManager.showNotification("Later one", "{\"when\":" + when + "}");
        NotificationManager.showNotification("Later two", "{\"when\":" + (when + 1) + "}");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Resuming clears what was shown. After pausing again, a new one is posted for
        // clearAllNotifications to remove.
        app.game.resume();
        app.game.pause();
        NotificationManager.showNotification("Shown again", null);
        NotificationManager.clearAllNotifications();
        assertEquals(0, posted.size());

        // Cancelling removes every alarm and empties the stored list.
        NotificationManager.cancelFutureNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("[]", scheduled());
    }
}
