/*
 * Builds a pre-Oreo notification settings screen that imitates per-channel settings, using channel
 * data from NotificationChannels.getChannelsData. The activity hosts one preference fragment,
 * whose onCreate turns each JSON channel object into a category. Each category holds an optional
 * description, a block switch, an importance list, a sound picker and a vibrate switch. Every
 * control's key is the category key plus a dot and a suffix, so each channel's values persist
 * separately in the fragment's shared preferences. The fragment listens to importance, sound and
 * vibrate changes and keeps the importance and sound summaries showing the current choice.
 */
package com.zalvera.nativeservices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvera.nativeservices.internal.NotificationChannels;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingsActivity extends PreferenceActivity {
    private static final String TAG = "NotificationSettingsActivity";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android O and later the activity finishes, since Utils.showNotificationSettings opens
        // the system's per-app notification screen there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            finish();
        // The fragment replaces the activity's root content view, so the activity needs no layout
        // of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new NotificationSettingsFragment()).commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity refuses any fragment name not accepted here, so only this class's own
        // fragment can be loaded through it.
        return NotificationSettingsFragment.class.getName().equals(fragmentName);
    }

    public static class NotificationSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * Maps a priority, stored as its decimal string, to its localized label; insertion order
         * sets the dialog's order from urgent down to low.
         */
        private Map<String, String> priorityEntriesMap;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Filled only on Jelly Bean and later, matching the only branch that builds the
            // importance list; the keys are "2", "1", "0" and "-1" for max, high, default and low.
            priorityEntriesMap = new LinkedHashMap<String, String>() {{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    put(String.valueOf(NotificationCompat.PRIORITY_MAX), getString(R.string.com_zalvera_nativeservices_priority_urgent));
                    put(String.valueOf(NotificationCompat.PRIORITY_HIGH), getString(R.string.com_zalvera_nativeservices_priority_high));
                    put(String.valueOf(NotificationCompat.PRIORITY_DEFAULT), getString(R.string.com_zalvera_nativeservices_priority_medium));
                    put(String.valueOf(NotificationCompat.PRIORITY_LOW), getString(R.string.com_zalvera_nativeservices_priority_low));
                }
            }};
            // Stored values are read from the same preferences these controls persist to, so the
            // initial summaries match saved choices.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(rootScreen);
            JSONArray channels = NotificationChannels.getChannelsData();
            // With no channel data there is nothing to show, so the screen closes; the loop below
            // then adds nothing.
            if (channels.length() == 0)
                getActivity().finish();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                // optJSONObject gives null for entries that are not objects, and those entries are
                // skipped.
                if (channel == null)
                    continue;
                String id = channel.optString("id");
                // optString turns a JSON null into the text "null", so both that and a missing id
                // skip the channel, since the id forms every key below.
                if (TextUtils.isEmpty(id) || "null".equals(id))
                    continue;

                PreferenceCategory channelGroup = new PreferenceCategory(getActivity());
                rootScreen.addPreference(channelGroup);

                String channelName = channel.optString("name");
                if ("null".equals(channelName))
                    channelName = "";
                // Names starting with a letter are tried as string resource names in the app
                // package; getIdentifier gives 0 when none exists, and the raw name is kept. For
                // example "chat_title" resolves to that string if defined, while "1 on 1" is shown
                // as is.
                int strId = !TextUtils.isEmpty(channelName) && Character.isLetter(channelName.charAt(0)) ? getResources().getIdentifier(channelName, "string", getActivity().getPackageName()) : 0;
                if (strId != 0)
                    channelName = getString(strId);
                // An empty or absent name falls back to the platform's untitled label.
                if (TextUtils.isEmpty(channelName))
                    channelName = getString(android.R.string.untitled);
                channelGroup.setTitle(channelName);
                channelGroup.setKey(NotificationChannels.PREFERENCES_CHANNEL_PREFIX + id);

                String channelDescription = channel.optString("description");
                if ("null".equals(channelDescription))
                    channelDescription = "";
                // Unlike the name, the description is looked up as a resource whatever its first
                // character; an empty description adds no entry.
                int descId = TextUtils.isEmpty(channelDescription) ? 0 : getResources().getIdentifier(channelDescription, "string", getActivity().getPackageName());
                if (descId != 0)
                    channelDescription = getString(descId);

                if (!TextUtils.isEmpty(channelDescription)) {
                    Preference description = new Preference(getActivity());
                    description.setSummary(channelDescription);
                    channelGroup.addPreference(description);
                }

                SwitchPreference disabled = new SwitchPreference(getActivity());
                // When this block switch is on, setDisableDependentsState(true) disables every
                // preference that depends on it: importance, sound and vibrate.
                disabled.setDisableDependentsState(true);
                disabled.setKey(channelGroup.getKey() + "." + NotificationChannels.PREFERENCE_CHANNEL_DISABLED);
                disabled.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_block);
                disabled.setDefaultValue(false);
                channelGroup.addPreference(disabled);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A ListPreference whose dialog applies the tapped value at once and closes,
                    // with no OK button.
                    final ListPreference importance = new ListPreference(getActivity()) {
                        @Override
                        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                            final ListPreference preference = this;
                            // findIndexOfValue returns -1 when the stored value is not among the
                            // entries, leaving no item checked.
                            builder.setSingleChoiceItems(new ArrayAdapter<>(getContext(), R.layout.list_item_single_choice, getEntries()), findIndexOfValue(getValue()),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String value = getEntryValues()[which].toString();
                                            // Goes through the listener first so the summary is
                                            // refreshed; the listener returns true for every
                                            // value, so the value is always stored.
                                            if (callChangeListener(value))
                                                setValue(value);
                                            // Reports a neutral rather than a positive button, so
                                            // the dialog's close handling does not apply the value
                                            // a second time.
                                            preference.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setPositiveButton(null, null);
                        }
                    };
                    importance.setKey(channelGroup.getKey() + "." + NotificationChannels.PREFERENCE_CHANNEL_IMPORTANCE);
                    importance.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_importance);
                    importance.setEntries(priorityEntriesMap.values().toArray(new String[0]));
                    importance.setEntryValues(priorityEntriesMap.keySet().toArray(new String[0]));
                    // Channel importance is shifted by 3 to map onto the notification priority range
                    int priority = Math.max(NotificationCompat.PRIORITY_LOW, Math.min(channel.optInt("importance", NotificationManagerCompat.IMPORTANCE_DEFAULT) - NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_MAX));
                    // For example importance 4 gives 1, high; 5 gives 2, max; 2 gives -1, low; 1
                    // gives -2, which is clamped to -1, low. A missing importance gives 0,
                    // default.
                    importance.setDefaultValue(String.valueOf(priority));
                    // Sets the initial summary from the saved value, or from the channel's default
                    // when nothing is saved, before the listener is attached.
                    onPreferenceChange(importance, prefs.getString(importance.getKey(), String.valueOf(priority)));
                    importance.setOnPreferenceChangeListener(this);
                    channelGroup.addPreference(importance);
                    importance.setDependency(disabled.getKey());
                }

                RingtonePreference sound = new RingtonePreference(getActivity());
                sound.setKey(channelGroup.getKey() + "." + NotificationChannels.PREFERENCE_CHANNEL_SOUND);
                sound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                sound.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_sound);
                // The default is the system default notification sound URI, used both for new
                // values and for the summary when nothing is saved.
                sound.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                onPreferenceChange(sound, prefs.getString(sound.getKey(), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                sound.setOnPreferenceChangeListener(this);
                channelGroup.addPreference(sound);
                sound.setDependency(disabled.getKey());

                SwitchPreference vibrate = new SwitchPreference(getActivity());
                vibrate.setKey(channelGroup.getKey() + "." + NotificationChannels.PREFERENCE_CHANNEL_VIBRATE);
                vibrate.setTitle(R.string.com_zalvera_nativeservices_notifications_preference_vibrate);
                // Vibration defaults to the channel's "vibration" flag, or to on when the flag is
                // absent; no summary is set for this switch.
                vibrate.setDefaultValue(channel.optBoolean("vibration", true));
                vibrate.setOnPreferenceChangeListener(this);
                channelGroup.addPreference(vibrate);
                vibrate.setDependency(disabled.getKey());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof RingtonePreference) {
                try {
                    Uri uri = Uri.parse(newValue.toString());
                    // The summary is the ringtone's title; any failure, including getRingtone
                    // giving null, falls into the catch and shows the platform's unknown-name
                    // label.
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                    preference.setSummary(ringtone.getTitle(getActivity()));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse notification sound uri " + newValue, e);
                    preference.setSummary(android.R.string.unknownName);
                }
            } else if (preference instanceof ListPreference)
                preference.setSummary(priorityEntriesMap.containsKey(newValue.toString()) ? priorityEntriesMap.get(newValue.toString()) : getString(android.R.string.unknownName));
            return true;
        }
    }
}
