/*
 * Static helpers that let the Unity side reach Android features through the player's current
 * activity. They cover error reporting back to Unity, toasts, launch intent and session data,
 * notification settings, pointer capture and icon, email, a test crash, and reading an embedded
 * settings asset. Most methods read UnityPlayer.currentActivity once and return null, false, 0 or
 * nothing when it is absent. Work that touches views or starts activities is posted with
 * runOnUiThread, so those methods return before that work runs.
 */
package com.zalvera.nativeservices;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.PointerIcon;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    private static final String TAG = "Utils";

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private Utils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Formats with MessageFormat, so placeholders are {0}, {1} and so on, and single quotes act as
     * escapes; for example logE("Missing {0}", "id") sends "Missing id". The text goes to Unity as
     * an error message rather than to logcat.
     */
    public static void logE(@NonNull String format, @Nullable Object... args) {
        CoreUtils.sendUnityMessage(Constants.UNITY_MESSAGE_ON_ERROR, MessageFormat.format(format, args));
    }

    public static void showToast(final String message) {
        // Toasts are built and shown on the UI thread, so this method can be called from any
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Nullable
    public static Object[] getLaunchIntent() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent == null)
                return null;
            List<Object> result = new ArrayList<>();
            if (!TextUtils.isEmpty(intent.getAction())) {
                result.add("action");
                result.add(intent.getAction());
            }
            Uri uri = intent.getData();
            if (uri != null) {
                result.add("launchUri");
                result.add(uri.toString());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object val = extras.get(key);
                    // Extras with an empty key or a null value are left out, so every key keeps a
                    // value beside it.
                    if (!TextUtils.isEmpty(key) && val != null) {
                        result.add(key);
                        result.add(val);
                    }
                }
            }
            return result.toArray();
        } else
            return null;
    }

    @Nullable
    public static String getSessionInfo() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return null;
        JSONObject result = new JSONObject();
        try {
            result.put("deviceName", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            result.put("osVersion", android.os.Build.VERSION.RELEASE);
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // networkOperator is left out when the telephony service is unavailable.
            if (tm != null)
                result.put("networkOperator", tm.getNetworkOperatorName());
            RectF cutout = ActivityLifecycleListener.getSafeInset();
            // Start time, lifetime, display size, density and safe inset come from
            // ActivityLifecycleListener, and the network type from NativeServicesRuntimeReceiver.
            // Density is truncated to an int, so 2.75 becomes 2, and safeInset gives the inset
            // rectangle as left, top, width and height.
            result
                    .put("startTime", ActivityLifecycleListener.getApplicationStartTime())
                    .put("lifeTime", ActivityLifecycleListener.getApplicationLifeTime())
                    .put("networkType", NativeServicesRuntimeReceiver.getNetworkType())
                    .put("libVersion", "3.4.0")
                    .put("displayMetrics", new JSONObject()
                            .put("width", ActivityLifecycleListener.getDisplayWidth())
                            .put("height", ActivityLifecycleListener.getDisplayHeight())
                            .put("density", (int) ActivityLifecycleListener.getDisplayDensity())
                            .put("safeInset", new JSONObject()
                                    .put("left", cutout.left)
                                    .put("top", cutout.top)
                                    .put("width", cutout.width())
                                    .put("height", cutout.height())))
            ;
            // Multi-window mode exists from Android N; earlier versions report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                result.put("inMultiWindowMode", activity.isInMultiWindowMode());
            else
                result.put("inMultiWindowMode", false);
            Configuration config = activity.getResources().getConfiguration();
            // True only for a hardware QWERTY keyboard that is currently exposed, not hidden.
            result.put("hasQwertyKeyboard", config.keyboard == Configuration.KEYBOARD_QWERTY && config.keyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
            // Pointer capture exists from Android O; the value is false there when no content view
            // is found, and false on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (activity.findViewById(android.R.id.content) != null)
                    result.put("pointerCaptured", activity.findViewById(android.R.id.content).hasPointerCapture());
                else
                    result.put("pointerCaptured", false);
            } else
                result.put("pointerCaptured", false);
            // totalMemory and availableMemory are in bytes, and both are omitted when the activity
            // service is unavailable.
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                result
                        .put("totalMemory", mi.totalMem)
                        .put("availableMemory", mi.availMem);
            }
        } catch (JSONException jse) {
            Log.e(TAG, "Json serialization error on getting session info", jse);
        }
        return result.toString();
    }

    /**
     * Opens the system's per-app notification settings on Android O and later, and this package's
     * NotificationSettingsActivity on older versions.
     */
    public static void showNotificationSettings() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                } else
                    activity.startActivity(new Intent(activity, NotificationSettingsActivity.class));
            }
        });
    }

    @Nullable
    public static Bundle jsonToBundle(@NonNull String json) {
        if (TextUtils.isEmpty(json))
            return null;
        Bundle result = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object element = jsonObject.opt(key);
                if (element instanceof String)
                    result.putString(key, (String) element);
                else if (element instanceof Boolean)
                    result.putBoolean(key, (Boolean) element);
                else if (element instanceof Long)
                    result.putLong(key, (Long) element);
                else if (element instanceof Integer)
                    result.putInt(key, (Integer) element);
                else if (element instanceof Double)
                    result.putDouble(key, !((Double) element).isInfinite() && !((Double) element).isNaN() ? (double) element : 0.0);
                else if (element instanceof Float)
                    result.putFloat(key, !((Float) element).isInfinite() && !((Float) element).isNaN() ? (float) element : 0.0f);
            }
        } catch (JSONException jse) {
            Log.e(TAG, "Json deserialization error on converting to bundle", jse);
        }
        return result;
    }

    /**
     * True means the request was posted to the UI thread, not that capture took effect; false
     * below Android O or without an activity. Nothing happens if no content view is found.
     */
    public static boolean setPointerCapture(final boolean isCapture) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.O)
            public void run() {
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    if (isCapture)
                        content.requestPointerCapture();
                    else
                        content.releasePointerCapture();
                }
            }
        });
        return true;
    }

    /**
     * icon is a PointerIcon type constant passed to getSystemIcon, or a negative value to hide the
     * pointer. Returns true once the change is posted, and false below Android N or without an
     * activity.
     */
    public static boolean setPointerIcon(final int icon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public void run() {
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    // A negative icon hides the pointer with a transparent 1x1 bitmap
                    if (icon < 0)
                        content.setPointerIcon(PointerIcon.create(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0f, 0f));
                    else
                        content.setPointerIcon(PointerIcon.getSystemIcon(activity, icon));
                }
            }
        });
        return true;
    }

    public static void sendEMail(@NonNull String address, @NonNull String subject, @NonNull String text) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The recipient goes in a mailto URI so that ACTION_SENDTO is matched by mail apps;
        // subject and body go in extras.
        intent.setType("message/rfc822").setData(Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity activity = UnityPlayer.currentActivity;
        // The intent is built before this check, so nothing is sent when there is no activity.
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A chooser titled with the platform's untitled label lets the user pick the
                    // mail app; if none is installed, the error goes to Unity through logE.
                    activity.startActivity(Intent.createChooser(intent, activity.getString(android.R.string.untitled)));
                } catch (ActivityNotFoundException anfe) {
                    Utils.logE("No email clients installed");
                }
            }
        });
    }

    public static long getNotificationShowTime() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return 0;
        // Returns the stored notification show time, or 0 when nothing is stored or there is no
        // activity.
        return PreferenceManager.getDefaultSharedPreferences(activity).getLong(Constants.PREFERENCES_NOTIFICATION_SHOW_TIME, 0);
    }

    /**
     * Throws an unhandled RuntimeException on the UI thread, which ends the app process.
     */
    public static void crash() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test exception");
            }
        });
    }

    public static boolean isLaunchActivity(@NonNull Activity activity) {
        Intent appLaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // True only when the activity's class is the component of the package's launcher intent;
        // false if the package has no launch intent or that intent names no component.
        return appLaunchIntent != null && appLaunchIntent.getComponent() != null && activity.getClass().getName().equals(appLaunchIntent.getComponent().getClassName());
    }

    /**
     * Reads the settings asset in a single read into a buffer sized by available() and parses it
     * as UTF-8 JSON. An empty asset, an I/O error or invalid JSON all give an empty JSONObject,
     * never null, and the stream is closed in every case.
     */
    public static JSONObject getSettingsObject(@NonNull Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open(Constants.ASSETS_DATA_NAME);
            byte[] buffer = new byte[is.available()];
            if (is.read(buffer) > 0)
                return new JSONObject(new String(buffer, Charset.forName("UTF-8")));
        } catch (IOException e) {
            Log.e(TAG, "Failed to load embedded data due to I/O error", e);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to load embedded data due to wrong json format", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new JSONObject();
    }
}
