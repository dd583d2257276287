/*
 * Keeps the notification channel definitions from the settings' "notificationChannels" array in a
 * static array. On API 26 and later, setup creates or updates a system channel for each entry with
 * an id. It then deletes every other channel except the platform default.
 * notificationDataForChannel applies per-channel user preferences from the default
 * SharedPreferences to a Notification.Builder, covering sound, defaults, priority and night-time
 * quieting, and can suppress the notification. Both lookups treat a null array, before setup has
 * run, as "no configuration".
 */
package com.zalvera.nativeservices.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvera.nativeservices.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationChannels extends SettingsDataInitializer {

    private static final String TAG = NotificationChannels.class.getSimpleName();

    /**
     * Preference keys are prefix + channel id + "." + setting name; e.g. channel "news" is
     * disabled by "com.zalvera.nativeservices.notifications.channels.news.disabled".
     */
    public static final String PREFERENCES_CHANNEL_PREFIX = "com.zalvera.nativeservices.notifications.channels.";

    public static final String PREFERENCE_CHANNEL_DISABLED = "disabled";
    public static final String PREFERENCE_CHANNEL_SOUND = "sound";
    public static final String PREFERENCE_CHANNEL_VIBRATE = "vibrate";
    public static final String PREFERENCE_CHANNEL_IMPORTANCE = "importance";

    /**
     * Null until setup runs; the lookup methods handle that case separately.
     */
    private static JSONArray channelsData;

    public static JSONArray getChannelsData() {
        return channelsData;
    }

    public static void setup(@NonNull Context context, @NonNull JSONObject settingsObject) {
        if (settingsObject.has("notificationChannels")) {
            channelsData = settingsObject.optJSONArray("notificationChannels");
        } else {
            channelsData = new JSONArray();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            // Configured ids collected for the deletion pass at the end.
            List<String> existChannelsId = new ArrayList<>();

            for (int ind = 0; ind < channelsData.length(); ind++) {
                JSONObject channelObject = channelsData.optJSONObject(ind);
                if (channelObject != null) {
                    String id = channelObject.optString("id");
                    if (TextUtils.isEmpty(id) || "null".equals(id)) {
                        // Entries without an id are skipped and not recorded, so any existing
                        // system channel of theirs is deleted below.
                        continue;
                    }

                    existChannelsId.add(id);

                    // Clamps to 0..IMPORTANCE_MAX, defaulting to IMPORTANCE_DEFAULT; e.g. 7
                    // becomes 5 and -1 becomes 0.
                    int importance = Math.max(0, Math.min(channelObject.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT), NotificationManager.IMPORTANCE_MAX));

                    String channelName = getStringByResourceId(context, channelObject.optString("name"));
                    if (TextUtils.isEmpty(channelName)) {
                        // An empty or unresolved name falls back to the platform's "untitled"
                        // string.
                        channelName = context.getString(android.R.string.untitled);
                    }


                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
                    // Vibration and lights are set only when the channel is new. An existing
                    // channel gets just its name and importance refreshed.
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(id, channelName, importance);
                        notificationChannel.enableVibration(channelObject.optBoolean("vibration", true));
                        notificationChannel.enableLights(true);
                    } else {
                        notificationChannel.setName(channelName);
                        notificationChannel.setImportance(importance);
                    }

                    // The description is reapplied on every run, for new and existing channels
                    // alike.
                    notificationChannel.setDescription(getStringByResourceId(context, channelObject.optString("description")));

                    // The pattern is applied to new and existing channels. Non-numeric elements
                    // become 0 through optLong, and an empty array is ignored.
                    if (channelObject.has("vibrationPattern")) {
                        JSONArray vibrationJSONPattern = channelObject.optJSONArray("vibrationPattern");
                        if (vibrationJSONPattern != null && vibrationJSONPattern.length() > 0) {
                            long[] vibrationPattern = new long[vibrationJSONPattern.length()];
                            for (int i = 0; i < vibrationJSONPattern.length(); i++) {
                                vibrationPattern[i] = vibrationJSONPattern.optLong(i);
                            }
                            notificationChannel.setVibrationPattern(vibrationPattern);
                        }
                    }

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }


            // Deletes system channels not in the configuration but keeps DEFAULT_CHANNEL_ID, so
            // removing an entry from settings removes its channel.
            for (NotificationChannel existNotificationChannel : notificationManager.getNotificationChannels()) {
                if (!existChannelsId.contains(existNotificationChannel.getId()) &&
                        !NotificationChannel.DEFAULT_CHANNEL_ID.equals(existNotificationChannel.getId())) {
                    notificationManager.deleteNotificationChannel(existNotificationChannel.getId());
                }
            }
        }
    }

    /**
     * Returns false only for a configured channel whose "disabled" preference is true. Unknown
     * channels, and calls before setup, return true and leave the builder untouched.
     */
    public static boolean notificationDataForChannel(@NonNull Context context, @NonNull String channelId, @NonNull Notification.Builder notificationBuilder) {
        if (channelsData == null) {
            return true; // channels are not set up yet. Send notification anyway
        }

        for (int ind = 0; ind < channelsData.length(); ind++) {
            JSONObject channelObject = channelsData.optJSONObject(ind);
            if (channelObject == null) {
                continue;
            }

            String id = channelObject.optString("id");
            if (channelId.equals(id)) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                String channelPrefix = PREFERENCES_CHANNEL_PREFIX + channelId + ".";

                if (sharedPreferences.getBoolean(channelPrefix + PREFERENCE_CHANNEL_DISABLED, false)) {
                    return false; // notifications disabled for this channel
                }

                Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                // With no stored preference, the system default notification sound is used. A
                // stored string is parsed as a URI, and a parse failure keeps the builder's
                // earlier sound.
                String preferenceSoundUri = sharedPreferences.getString(channelPrefix + PREFERENCE_CHANNEL_SOUND, uri.toString());
                try {
                    notificationBuilder.setSound(Uri.parse(preferenceSoundUri));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to parse sound uri property", e);
                }

                // Vibration is added only if the VIBRATE permission is granted and the stored
                // preference allows it. That preference falls back to the channel's "vibration"
                // flag, then true.
                int notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                if (context.getPackageManager().checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                        sharedPreferences.getBoolean(channelPrefix + PREFERENCE_CHANNEL_VIBRATE, channelObject.optBoolean("vibration", true))) {
                    notificationDefaults |= Notification.DEFAULT_VIBRATE;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Maps channel importance to priority as importance minus IMPORTANCE_DEFAULT,
                    // clamped to PRIORITY_LOW..PRIORITY_MAX. For example, 5 gives 2, 3 gives 0,
                    // and 1 gives -2, which is raised to -1.
                    int importance = Math.max(Notification.PRIORITY_LOW, Math.min(channelObject.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT) - NotificationManager.IMPORTANCE_DEFAULT, Notification.PRIORITY_MAX));

                    try {
                        // A stored importance string overrides the mapped value without clamping;
                        // if it cannot be parsed, the mapped value stays.
                        String preferenceImportance = sharedPreferences.getString(channelPrefix + PREFERENCE_CHANNEL_IMPORTANCE, String.valueOf(importance));
                        importance = Integer.parseInt(preferenceImportance);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to parse importance property", e);
                    }
                    notificationBuilder.setPriority(importance);

                    // Priority at or below LOW is always silent; DEFAULT or below is silent during
                    // night hours. In both cases the sound is cleared and all defaults are
                    // dropped.
                    if (importance <= Notification.PRIORITY_LOW
                            || (importance <= Notification.PRIORITY_DEFAULT && isNightTime())) {
                        notificationBuilder.setSound(null);
                        notificationDefaults = 0; // disable vibrating and light flashing
                    }
                }

                // Set after the quieting check so that its zeroed defaults take effect.
                notificationBuilder.setDefaults(notificationDefaults);

                return true;
            }
        }

        return true; // unknown channel. Send notification anyway
    }

    /**
     * Checks only the configured array, not the system's channels, and returns false before setup.
     */
    public static boolean isChannelExists(String channelId) {
        if (channelsData == null) {
            return false;
        }

        for (int ind = 0; ind < channelsData.length(); ind++) {
            JSONObject channelObject = channelsData.optJSONObject(ind);
            if (channelObject == null) {
                continue;
            }

            String id = channelObject.optString("id");
            if (channelId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isNightTime() {
        // The test is true when the hour is at or after the start or before the end, i.e. a window
        // that wraps past midnight; e.g. a start of 22 and an end of 8 covers hours 22–23 and 0–7.
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hours >= Constants.NOTIFICATION_NIGHT_TIME_START || hours < Constants.NOTIFICATION_NIGHT_TIME_END;
    }
}
