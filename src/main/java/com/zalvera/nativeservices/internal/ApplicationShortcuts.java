/*
 * Rebuilds the launcher's dynamic shortcuts from the settings' "shortcuts" array on API 25 and
 * later. Each entry with a usable id becomes a ShortcutInfo whose intent opens RedirectActivity
 * with an action derived from the id. Labels and icon come from resource names looked up by the
 * inherited helpers. Dynamic shortcuts whose ids are no longer listed are removed before the new
 * set is added.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvera.nativeservices.RedirectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationShortcuts extends SettingsDataInitializer {

    private static final String TAG = ApplicationShortcuts.class.getSimpleName();

    public static void setup(@NonNull Context context, @NonNull JSONObject settingsObject) {
        JSONArray shortcutsData = new JSONArray();
        if (settingsObject.has("shortcuts")) {
            shortcutsData = settingsObject.optJSONArray("shortcuts");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager == null) {
                return;
            }

            // Slots left for dynamic shortcuts; e.g. a limit of 5 with 2 manifest shortcuts leaves
            // 3.
            int maxDynamicShortcuts = shortcutManager.getMaxShortcutCountPerActivity() - shortcutManager.getManifestShortcuts().size();

            List<ShortcutInfo> shortcutInfos = new ArrayList<>();
            List<String> shortcutIds = new ArrayList<>();

            // The limit applies to array indexes, so a skipped entry still uses a slot. With 3
            // slots, a fifth valid entry is never read.
            for (int ind = 0; ind < Math.min(shortcutsData.length(), maxDynamicShortcuts); ind++) {
                JSONObject shortcutObject = shortcutsData.optJSONObject(ind);
                if (shortcutObject != null) {
                    String id = shortcutObject.optString("id");
                    // Catches both a missing id (optString gives "") and a JSON null (optString
                    // gives "null").
                    if (TextUtils.isEmpty(id) || "null".equals(id)) {
                        Log.e(TAG, "Failed to register shortcut with empty id");
                    } else {
                        // Only valid ids are recorded, and the removal pass below keeps exactly
                        // these.
                        shortcutIds.add(id);

                        // Action is the prefix plus the id with spaces removed, upper-cased in US
                        // locale; e.g. id "daily reward" becomes
                        // "com.zalvera.nativeservices.shortcuts.DAILYREWARD".
                        ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, id)
                                .setShortLabel(getStringByResourceId(context, shortcutObject.optString("shortLabel")))
                                .setLongLabel(getStringByResourceId(context, shortcutObject.optString("longLabel")))
                                .setIntent(new Intent("com.zalvera.nativeservices.shortcuts." + id.replace(" ", "").toUpperCase(Locale.US), null, context, RedirectActivity.class));


                        // The icon is optional; a null result leaves the shortcut without an icon.
                        Icon icon = getIconByResourceId(context, shortcutObject.optString("icon"));
                        if (icon != null) {
                            shortcutBuilder.setIcon(icon);
                        }

                        shortcutInfos.add(shortcutBuilder.build());
                    }
                }
            }

            // drop dynamic shortcuts that are no longer configured
            for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
                if (!shortcutIds.contains(shortcutInfo.getId())) {
                    shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutInfo.getId()));
                }
            }

            // Added after the stale removals, so the final dynamic set matches the configured list
            // within the slot limit.
            shortcutManager.addDynamicShortcuts(shortcutInfos);
        }
    }

}
