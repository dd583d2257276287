/*
 * Turns settings values into Android resources by looking up a letter-initial value, other than
 * the literal "null", by name in the app's own package. A string lookup falls back to the raw text
 * and a drawable lookup to null. setup does nothing here.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.json.JSONObject;

public abstract class SettingsDataInitializer {

    public static void setup(@NonNull Context context, @NonNull JSONObject jsonObject) { }

    @NonNull
    static String getStringByResourceId(@NonNull Context context, @Nullable String value) {
        // Empty, null, "null" or values starting with a digit or symbol yield "", not the raw
        // text.
        if (!TextUtils.isEmpty(value) && !value.equals("null") && Character.isLetter(value.charAt(0))) {
            int id = context.getResources().getIdentifier(value, "string", context.getPackageName());
            // getIdentifier returns 0 when no resource has that name, so "Hello" with no such
            // string returns "Hello".
            return id == 0 ? value : context.getString(id);
        }

        return "";
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    static Icon getIconByResourceId(@NonNull Context context, @Nullable String value) {
        if (!TextUtils.isEmpty(value) && !value.equals("null") && Character.isLetter(value.charAt(0))) {
            int id = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            // Unlike strings, an unmatched name gives null rather than the text.
            return id == 0 ? null : Icon.createWithResource(context, id);
        }

        return null;
    }
}
