/*
 * Builds, posts and schedules local notifications for the Unity player activity from HTML content
 * and an optional JSON extras object. The public entry points take the activity from UnityPlayer,
 * move work onto its UI thread and hand off to the package-level showNotification. That method
 * assembles the title, icons, custom layouts, channel, group and actions, then either posts at
 * once through notify or sets an RTC_WAKEUP alarm that targets BackgroundReceiver. Scheduled
 * entries are kept as one JSON array string in the default SharedPreferences; the save, remove,
 * restore and cancel methods keep that list in step with the alarms and switch the
 * BackgroundReceiver component on when an entry is saved and off when the list is cleared or
 * emptied.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NotificationChannels;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
    private static final String TAG = NotificationManager.class.getSimpleName();

    /**
     * Parses extras before leaving the calling thread, so malformed JSON is logged and the call
     * returns without posting anything; an empty or null extras string is passed on as a null
     * object.
     */
    public static void showNotification(@NonNull final String content, @Nullable final String extras) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        JSONObject temp = null;
        if (!TextUtils.isEmpty(extras)) {
            try {
                temp = new JSONObject(extras);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to show notification due to wrong extras json", e);
                return;
            }
        }
        // A final copy is needed so the anonymous Runnable below can capture the parsed object.
        final JSONObject extrasJsonObject = temp;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotification(activity, content, extrasJsonObject, true);
            }
        });
    }

    @SuppressWarnings("deprecation")
    static void showNotification(@NonNull Context context, @NonNull String content, @Nullable JSONObject extras, boolean firstShow) {
        Spanned content_span = Html.fromHtml(content);

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        Intent launchIntent = new Intent(context, RedirectActivity.class);
        // PendingIntent matching compares the action, so a timestamp suffix keeps each
        // notification's launch intent distinct; without it, FLAG_UPDATE_CURRENT would overwrite
        // the extras of an earlier pending launch intent.
        launchIntent.setAction(Constants.ACTION_LAUNCH_FROM_NOTIFICATION + "." + System.currentTimeMillis());

        if (extras != null) {
            // firstShow chooses the extra key under which RedirectActivity receives the extras
            // JSON; the callers in this class always pass true.
            launchIntent.putExtra(firstShow ? Constants.EXTRA_LOCAL_NOTIFICATION_DATA : Constants.EXTRA_NOTIFICATION_DATA, extras.toString());
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);

        CharSequence title = "";
        // Below Android N the application label is the fallback title; on N and later the fallback
        // stays empty, so setContentTitle is skipped unless a title is found below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        int titleResId = 0;
        // A title that starts with a letter is first tried as a string resource name; if no such
        // resource exists, the text itself is used. For example "promo_title" resolves when
        // R.string.promo_title exists, while "50% off" is used literally.
        if (extras != null && extras.has("title")) {
            title = extras.optString("title");
            if (!TextUtils.isEmpty(title) && Character.isLetter(title.charAt(0))) {
                titleResId = context.getResources().getIdentifier(title.toString(), "string", context.getPackageName());
            }
        } else {
            // When there is no title key, a title resource with a fixed name is looked up; if it
            // is missing, the label or empty fallback from above remains.
            titleResId = context.getResources().getIdentifier(Constants.NOTIFICATION_RESOURCE_TITLE, "string", context.getPackageName());
        }

        if (titleResId != 0)
            title = context.getString(titleResId);

        Spanned title_span = Html.fromHtml(title.toString());
        if (!TextUtils.isEmpty(title_span))
            builder.setContentTitle(title_span);

        builder.setContentText(content_span);

        // Content longer than 12 characters gets BigTextStyle so the expanded view shows the full
        // text; shorter text stays single-line.
        if (content_span.length() > 12) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new Notification.BigTextStyle().bigText(content_span));
            }
        }

        // The small icon comes from manifest meta-data; Bundle.getInt returns 0 when the key is
        // missing, and any lookup failure also leaves 0, so the application icon is used instead.
        int iconRes = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                iconRes = ai.metaData.getInt(Constants.NOTIFICATION_ICON_METADATA_KEY);
            }
        } catch (Exception ignored) {
        }

        builder.setSmallIcon(iconRes == 0 ? context.getApplicationInfo().icon : iconRes);

        // The icon extra names a drawable that becomes the large icon; the small icon set above is
        // unaffected, even though iconRes is reused here.
        if (extras != null && extras.has("icon")) {
            String smallIcon = extras.optString("icon");
            if (!TextUtils.isEmpty(smallIcon) && Character.isLetter(smallIcon.charAt(0))) {
                iconRes = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
                if (iconRes != 0) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes));
                }
            }
        }

        // layout holds a comma-separated list of candidate layout names; the first one that
        // resolves to a layout resource is used and the loop stops at the break below. For example
        // "promo_v2,promo" falls back to promo when promo_v2 is missing.
        if (extras != null && extras.has("layout")) {
            String layoutName = extras.optString("layout");
            if (!TextUtils.isEmpty(layoutName)) {
                String[] layoutNames = layoutName.split(",");
                for (String name : layoutNames) {
                    if (!TextUtils.isEmpty(name)) {
                        if (Character.isLetter(name.charAt(0))) {
                            int localLayoutResId = context.getResources().getIdentifier(name, "layout", context.getPackageName());
                            if (localLayoutResId != 0) {
                                RemoteViews customLayout = bindRemoteView(context,
                                        localLayoutResId,
                                        title_span,
                                        content_span,
                                        extras.optJSONObject("layout_args"));
                                // The expanded view defaults to the collapsed layout unless a
                                // layout_big candidate resolves, picked by the same first-match
                                // rule.
                                RemoteViews customBigLayout = customLayout;
                                if (extras.has("layout_big")) {
                                    String bigLayoutName = extras.optString("layout_big");
                                    if (!TextUtils.isEmpty(bigLayoutName)) {
                                        String[] bigLayoutNames = bigLayoutName.split(",");
                                        for (String n : bigLayoutNames) {
                                            if (!TextUtils.isEmpty(n)) {
                                                if (Character.isLetter(n.charAt(0))) {
                                                    int bigLayoutResId = context.getResources().getIdentifier(n, "layout", context.getPackageName());
                                                    if (bigLayoutResId != 0) {
                                                        customBigLayout = bindRemoteView(context,
                                                                bigLayoutResId,
                                                                title_span,
                                                                content_span,
                                                                extras.optJSONObject("layout_args"));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // On N and later the collapsed layout also serves as the heads-up
                                // view; older versions accept only a single custom content view.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    builder.setCustomContentView(customLayout);
                                    builder.setCustomBigContentView(customBigLayout);
                                    builder.setCustomHeadsUpContentView(customLayout);
                                } else {
                                    builder.setContent(customLayout);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        String channelId = Constants.NOTIFICATION_DEFAULT_CHANNEL;
        // A channel key takes precedence over origin, and either one is used only if
        // NotificationChannels reports that the channel exists. Because of the else-if, origin is
        // not consulted whenever a channel key is present, even if that channel is rejected.
        if (extras != null && extras.has("channel")) {
            String _channelId = extras.optString("channel");
            if (!TextUtils.isEmpty(_channelId) && NotificationChannels.isChannelExists(_channelId))
                channelId = _channelId;
        } else if (extras != null && extras.has("origin")) {
            String _channelId = extras.optString("origin");
            if (!TextUtils.isEmpty(_channelId) && NotificationChannels.isChannelExists(_channelId))
                channelId = _channelId;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
            // A timeout of 0 or less, or one that cannot be parsed, leaves auto-dismissal off.
            if (extras != null && extras.has("timeout")) {
                long timeout = extras.optLong("timeout");
                if (timeout > 0) {
                    builder.setTimeoutAfter(timeout);
                }
            }
        } else {
            // Before Android O there are no system channels, so NotificationChannels fills the
            // builder from its own channel data and can veto the notification.
            if (!NotificationChannels.notificationDataForChannel(context, channelId, builder)) {
                // This channel was manually muted by user
                Log.d(TAG, "This notification channel was muted by user");
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String group = null;
            // A missing or empty group falls back to the default group, so every notification on
            // Lollipop and later has a group; notify relies on this when it reads getGroup.
            if (extras != null && extras.has("group")) {
                group = extras.optString("group");
                if (TextUtils.isEmpty(group)) {
                    group = Constants.NOTIFICATION_DEFAULT_GROUP;
                }
            }
            if (group == null) {
                group = Constants.NOTIFICATION_DEFAULT_GROUP;
            }
            builder.setGroup(group);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // GROUP_ALERT_CHILDREN keeps the summary that notify posts for the group from
                // making sound or vibration.
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
            }
        }

        builder.setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The timestamp is shown by default; only a show_when key that is present and not true
            // hides it.
            builder.setShowWhen(!(extras != null && extras.has("show_when")) || extras.optBoolean("show_when"));
        }

        // By default the id is the hash of the plain content text, so posting the same text again
        // replaces the earlier notification; a notification_id string gives callers their own
        // replace key.
        int notificationId = content_span.toString().hashCode();
        if (extras != null && !TextUtils.isEmpty(extras.optString("notification_id"))) {
            notificationId = extras.optString("notification_id").hashCode();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && extras != null && extras.has("actions")) {
            JSONArray actionsJsonArray = extras.optJSONArray("actions");
            if (actionsJsonArray != null && actionsJsonArray.length() > 0) {
                // Each action needs an action string or a uri; an action with a uri carries it as
                // intent data, a bare uri opens as ACTION_VIEW, and entries with neither, or
                // entries that are not objects, are skipped.
                for (int i = 0; i < actionsJsonArray.length(); ++i) {
                    JSONObject action = actionsJsonArray.optJSONObject(i);
                    if (action == null) continue;
                    Intent actionIntent;
                    if (action.has("action")) {
                        actionIntent = new Intent(action.optString("action"), action.has("uri") ? Uri.parse(action.optString("uri")) : null);
                    } else if (action.has("uri")) {
                        actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("uri")));
                    } else {
                        continue;
                    }

                    String actionIcon = null;
                    if (action.has("icon")) {
                        actionIcon = action.optString("icon");
                    }
                    // The icon falls back to the platform default button drawable when it is
                    // absent, the literal text "null", does not start with a letter, or does not
                    // resolve to a drawable.
                    int actionIconId = android.R.drawable.btn_default;
                    if (!TextUtils.isEmpty(actionIcon) && !"null".equals(actionIcon) && Character.isLetter(actionIcon.charAt(0))) {
                        actionIconId = context.getResources().getIdentifier(actionIcon, "drawable", context.getPackageName());
                        if (actionIconId == 0) {
                            actionIconId = android.R.drawable.btn_default;
                        }
                    }

                    String actionTitle = null;
                    int actionTitleId = 0;
                    if (action.has("title")) {
                        actionTitle = action.optString("title");
                        if (!TextUtils.isEmpty(actionTitle) && !"null".equals(actionTitle) && Character.isLetter(actionTitle.charAt(0))) {
                            actionTitleId = context.getResources().getIdentifier(actionTitle, "string", context.getPackageName());
                        }
                    }

                    // A resolved string resource is used first; an absent, empty or "null" title
                    // becomes the platform "untitled" string; any other text, such as "Open shop",
                    // is used as typed.
                    if (actionTitleId != 0 || TextUtils.isEmpty(actionTitle) || "null".equals(actionTitle)) {
                        if (actionTitleId == 0) {
                            actionTitleId = android.R.string.untitled;
                        }
                        actionTitle = context.getString(actionTitleId);
                    }

                    builder.addAction(new Notification.Action.Builder(actionIconId, actionTitle, PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build());
                }
            }
        }

        Notification notification;
        // Builder.build only exists from Jelly Bean, so older versions use the deprecated
        // getNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        // A when value is an epoch-millisecond time that turns the notification into a scheduled
        // one instead of posting it now.
        if (extras != null && extras.has("when")) { // SCHEDULE TIME
            long when = extras.optLong("when");
            if (extras.has("whenCondition")) {
                JSONObject condition = extras.optJSONObject("whenCondition");
                if (condition != null) {
                    // With local set, when is read as a wall-clock time written in UTC millis and
                    // shifted to the real instant. For example, at UTC+2 (offset 7,200,000) a
                    // stored 10:00 becomes 08:00 UTC, which is 10:00 local; if that is already
                    // past, it moves one day ahead.
                    if (condition.has("local") && condition.optBoolean("local")) {
                        TimeZone tz = TimeZone.getDefault();
                        when = when - tz.getOffset(when);
                        if (when < System.currentTimeMillis()) {
                            when += AlarmManager.INTERVAL_DAY;
                        }
                    }
                    if (condition.has("period")) {
                        String period = condition.optString("period");
                        String[] periodInfo = period.split("-");
                        // period is an "from-to" hour range that the delivery hour must fall in.
                        // With 9-21, an hour of 22 is moved to 09:00 the same day, which is
                        // earlier, so a day is added; an hour of 5 moves forward to 09:00. With
                        // the wrapping range 22-6, hours 6 through 21 move to 22:00. An hour
                        // already inside the range leaves when unchanged.
                        if (period.matches("\\d+-\\d+")) {
                            int from = Integer.parseInt(periodInfo[0]);
                            int to = Integer.parseInt(periodInfo[1]);
                            // Equal bounds or hours outside 0-23 would make the range meaningless,
                            // so the period is ignored and only logged.
                            if (from >= 0 && from < 24 && to >= 0 && to < 24 && from != to) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(when);
                                int h = cal.get(Calendar.HOUR_OF_DAY);
                                if (from < to) {
                                    // [..from .. h .. to..]
                                    if (h < from || h >= to) {
                                        cal.set(Calendar.HOUR_OF_DAY, from);
                                        cal.set(Calendar.MINUTE, 0);
                                    }
                                } else {
                                    // [.. h ...to from....]
                                    if (h < from && h >= to) {
                                        cal.set(Calendar.HOUR_OF_DAY, from);
                                        cal.set(Calendar.MINUTE, 0);
                                    }
                                }
                                if (when > cal.getTimeInMillis()) {
                                    when = cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY;
                                } else {
                                    when = cal.getTimeInMillis();
                                }
                            } else {
                                Log.e(TAG, "Wrong whenCondition period format: out of bounds");
                            }
                        } else {
                            Log.e(TAG, "Wrong whenCondition period format: must be int range");
                        }
                    }
                    if (condition.has("expires")) {
                        long expires = condition.optLong("expires");
                        // A notification whose adjusted time falls after a positive expires time
                        // is dropped without being posted or saved.
                        if (expires > 0 && when > expires) {
                            return;
                        }
                    }
                } else {
                    Log.e(TAG, "whenCondition must be json object");
                }
            }

            // A time that is not in the future, after any adjustment, is dropped instead of being
            // shown late.
            if (when > System.currentTimeMillis()) {
                notification.when = when;

                Intent notifyIntent = new Intent(context, BackgroundReceiver.class);
                // The id in the action makes each scheduled notification's broadcast intent
                // distinct, so FLAG_UPDATE_CURRENT replaces only an alarm with the same id;
                // cancelFutureNotifications rebuilds this action to find it again.
                notifyIntent.setAction(BackgroundReceiver.ACTION_NOTIFY + "." + notificationId);
                notifyIntent.putExtra(BackgroundReceiver.NOTIFICATION_ID, notificationId);
                // The fully built Notification rides in the alarm intent as a Parcelable, so the
                // receiver can post it without rebuilding it.
                notifyIntent.putExtra(BackgroundReceiver.NOTIFICATION, notification);

                PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.set(AlarmManager.RTC_WAKEUP, when, notifyPendingIntent);
                }

                // The raw content and extras are stored, not the built notification, so
                // restoreNotificationData can rebuild and reschedule them later.
                saveNotificationData(context, notificationId, content, extras);
            } else {
                return;
            }
        } else { // NOW
            notify(context, notificationId, notification);
        }
    }

    public static void clearAllNotifications() {
        // Cancels only notifications already posted by this app; pending alarms and the saved
        // schedule list are left as they are.
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancelAll();
            }
        });
    }

    public static void cancelFutureNotifications() {
        // Cancels every saved alarm, empties the saved list and disables BackgroundReceiver; the
        // list is reset even if its JSON fails to parse.
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String data = prefs.getString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, "[]");
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject json = array.optJSONObject(i);
                        if (json == null) continue;
                        if (!json.has("id")) continue;
                        Intent notifyIntent = new Intent(activity, BackgroundReceiver.class);
                        // Alarm matching compares component and action but not extras, so an
                        // intent rebuilt with the same receiver and id-suffixed action finds the
                        // alarm set in showNotification.
                        notifyIntent.setAction(BackgroundReceiver.ACTION_NOTIFY + "." + json.optInt("id"));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, notifyIntent, 0);
                        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null) alarmManager.cancel(pendingIntent);
                        // Cancelling the PendingIntent itself as well keeps a later getBroadcast
                        // for this action from reusing the stale token.
                        pendingIntent.cancel();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to cancel scheduled notifications due to json exception", e);
                }
                prefs.edit().putString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, "[]").apply();
                activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
    }

    /**
     * Rewrites the saved list without entries whose id equals the given one; non-object entries
     * are also dropped, and entries without an id count as id 0. The receiver is disabled once
     * nothing is left scheduled.
     */
    static void removeNotificationData(Context context, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String data = prefs.getString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, "[]");
        try {
            JSONArray array = new JSONArray(data);
            JSONArray toSave = new JSONArray();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                if (json.optInt("id") == id) continue;
                toSave.put(json);
            }
            prefs.edit().putString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, toSave.toString()).apply();
            if (toSave.length() == 0) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to remove scheduled notifications due to json exception", e);
        }
    }

    /**
     * Replays saved schedules, for example after alarms have been lost. The list is emptied and
     * the receiver disabled first, and then each entry whose when is still in the future goes back
     * through showNotification, which sets a new alarm, saves the entry again and re-enables the
     * receiver. Entries that are past or malformed are therefore dropped from storage.
     */
    static void restoreNotificationData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String data = prefs.getString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, "[]");
        try {
            JSONArray array = new JSONArray(data);
            prefs.edit().putString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, "[]").apply();
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                if (!json.has("id") || !json.has("content"))
                    continue;
                JSONObject extras = json.optJSONObject("extras");
                if (extras == null || !extras.has("when")) continue;
                long when = extras.optLong("when");
                if (when > System.currentTimeMillis()) {
                    showNotification(context,
                            json.optString("content"),
                            json.optJSONObject("extras"),
                            true);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to restore scheduled notifications due to json exception", e);
        }
    }

    /**
     * Posts only while ActivityLifecycleListener does not report the application as active; in
     * that case the notification is discarded, and the show time is not recorded.
     */
    static void notify(Context context, int notificationId, Notification notification) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && !ActivityLifecycleListener.isApplicationActive()) {
            notificationManager.notify(notificationId, notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Post a silent group summary for the notification's group
                notification.flags |= Notification.FLAG_GROUP_SUMMARY;
                notification.defaults = 0;
                notificationManager.notify(notification.getGroup().hashCode(), notification);
            }
            // The last show time is recorded in preferences only when a notification was actually
            // posted.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(Constants.PREFERENCES_NOTIFICATION_SHOW_TIME, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Adds or replaces the saved entry for notificationId: an existing entry with that id is
     * overwritten in place, and otherwise add equals the array length, so JSONArray.put(index,
     * value) appends.
     */
    private static void saveNotificationData(Context context,
                                             int notificationId,
                                             String content,
                                             JSONObject extras) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String data = prefs.getString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, "[]");
        try {
            JSONArray array = new JSONArray(data);
            int add = array.length();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                if (json.optInt("id") == notificationId) {
                    add = i;
                    break;
                }
            }
            JSONObject store = new JSONObject();
            store.put("id", notificationId);
            store.put("extras", extras);
            store.put("content", content);
            array.put(add, store);
            prefs.edit().putString(Constants.PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME, array.toString()).apply();
            // Enabling the receiver component here keeps it on while at least one schedule exists;
            // the remove, restore and cancel paths turn it off again.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BackgroundReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize scheduled notifications due to json exception", e);
        }
    }

    /**
     * Inflates the layout locally only to learn which view type each id has, then builds a
     * RemoteViews from the same resource for the notification; text1 and text2 are always given
     * the title and content.
     */
    private static RemoteViews bindRemoteView(Context context,
                                              int resId,
                                              CharSequence title,
                                              CharSequence text,
                                              JSONObject layoutArgs) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        if (layoutInflater != null) {
            view = layoutInflater.inflate(resId, null);
        } else {
            // A bare View has no children, so no argument view is found below and only text1 and
            // text2 are filled.
            view = new View(context); // fallback
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), resId);

        views.setTextViewText(android.R.id.text1, title);
        views.setTextViewText(android.R.id.text2, text);

        // Each layout_args key names a view id in the layout. An ImageView gets a drawable
        // resource named by the value, which must start with a letter and contain no space; a
        // TextView gets the value as HTML text. For example
        // {"badge":"ic_star","caption":"<b>New</b>"}.
        if (layoutArgs != null) {
            Iterator<String> it = layoutArgs.keys();
            while (it.hasNext()) {

                String viewId = it.next();

                if (TextUtils.isEmpty(viewId)) continue;
                if (Character.isLetter(viewId.charAt(0))) {
                    int id = context.getResources().getIdentifier(viewId, "id", context.getPackageName());
                    if (id != 0) {
                        View remoteView = view.findViewById(id);
                        if (remoteView != null) {
                            String value = layoutArgs.optString(viewId);
                            if (remoteView instanceof ImageView) {
                                if (!TextUtils.isEmpty(value) && !value.contains(" ") && Character.isLetter(value.charAt(0))) {
                                    int resourceId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                                    if (resourceId != 0) {
                                        views.setImageViewResource(id, resourceId);
                                    }
                                }
                            } else if (remoteView instanceof TextView) {
                                views.setTextViewText(id, value == null ? "" : Html.fromHtml(value));
                            } else {
                                Log.w(TAG, "Push layout view with id " + viewId + " not TextView or ImageView");
                            }
                            // Any argument view found in the layout is made visible, including
                            // types that are only logged, so a layout can hide optional views
                            // until arguments are supplied for them.
                            views.setViewVisibility(id, View.VISIBLE);
                        }
                    }
                }
            }
        }

        return views;
    }
}
