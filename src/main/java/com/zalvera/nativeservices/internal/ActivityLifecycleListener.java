/*
 * Tracks the launch activity's lifecycle and reports window, display and keyboard state to Unity.
 * Creation of the launch activity records the start time, registers this object for configuration
 * and layout callbacks, and creates the network receiver that resume and pause later subscribe and
 * unsubscribe. Resume and pause flip a static active flag under notifyMutex, which wakes threads
 * blocked in waitForActiveApplication. Configuration callbacks, layout changes and every resume
 * all funnel into onConfigurationChanged. That method compares the current state with the last
 * reported state and sends an OnConfigurationChanged JSON message only when something differs. At
 * application init, notification channels and then shortcuts are set up from the settings object.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.core.ApplicationInitListener;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycleListener implements ApplicationInitListener, Application.ActivityLifecycleCallbacks,
        ComponentCallbacks, View.OnLayoutChangeListener {

    private static final String TAG = "NativeLifecycleListener";

    /**
     * True from the launch activity's resume until its pause. Writes happen under notifyMutex; the
     * static getter reads it without the lock.
     */
    private static boolean mApplicationActive;
    /**
     * Set when the launch activity is created. It stays zero before that, which
     * getApplicationLifeTime treats as "not started".
     */
    private static long mApplicationStartTime;

    /**
     * Safe area as fractions of the decor view, each in 0..1. The default (0, 0, 1, 1) means the
     * whole view is usable.
     */
    private static RectF mSafeInset;

    /**
     * Seeded from system-wide metrics in the constructor, then replaced by the decor view's size
     * on every configuration check.
     */
    private static int mDisplayWidth;
    private static int mDisplayHeight;
    private static float mDisplayDensity;

    /**
     * Last reported keyboard and multi-window state, seeded at creation so the first check reports
     * only real differences.
     */
    private boolean mHasQwertyKeyboard;
    private boolean mIsInMultiWindowMode;

    /**
     * Created in onActivityCreated; resume and pause dereference it, so they depend on creation
     * having run first for the launch activity.
     */
    private NativeServicesRuntimeReceiver mRuntimeReceiver;

    private static final Object notifyMutex = new Object();

    /**
     * Constructing an instance resets the shared static display fields and the safe inset, since
     * they are static.
     */
    public ActivityLifecycleListener() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;
        mDisplayDensity = displayMetrics.density;

        mSafeInset = new RectF(0f, 0f, 1f, 1f);
    }

    public static long getApplicationStartTime() {
        return mApplicationStartTime;
    }
    /**
     * Elapsed milliseconds since start, or 0 before the start time is set; e.g. start 1000 and now
     * 4500 gives 3500.
     */
    public static long getApplicationLifeTime() {
        return mApplicationStartTime > 0 ? System.currentTimeMillis() - mApplicationStartTime : 0;
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }
    public static int getDisplayHeight() {
        return mDisplayHeight;
    }
    public static float getDisplayDensity() {
        return mDisplayDensity;
    }

    public static boolean isApplicationActive() {
        return mApplicationActive;
    }
    public static RectF getSafeInset() {
        return mSafeInset;
    }

    /**
     * The loop re-checks after every wake-up because pause also calls notifyAll. On interrupt it
     * restores the interrupt flag and returns even though the app is not active. Lifecycle
     * callbacks run on the main thread, so a waiter there would block the resume that sets the
     * flag.
     */
    public static void waitForActiveApplication() {
        synchronized (notifyMutex) {
            while (!isApplicationActive()) {
                try {
                    notifyMutex.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "Failed to wait application activate", e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (Utils.isLaunchActivity(activity)) {
            // Above O_MR1 (API 28+) the window can extend into short-edge cutouts, which lets the
            // cutout insets computed later describe real screen areas.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                if (attributes == null) {
                    attributes = new WindowManager.LayoutParams();
                }
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(attributes);
            }

            // No effect on the first resume after creation, because the receiver is already
            // registered; later resumes re-register after pause.
            mRuntimeReceiver.subscribe(activity);

            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }

            // Setting the flag and notifying under the same lock as the waiters' check means a
            // waiter cannot miss the change.
            synchronized (notifyMutex) {
                mApplicationActive = true;
                notifyMutex.notifyAll();
            }

            // Re-checks the configuration on each resume, so changes made while paused get
            // reported; nothing is sent if the state is unchanged.
            onConfigurationChanged(activity.getResources().getConfiguration());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (Utils.isLaunchActivity(activity)) {
            // Unsubscribing first stops network messages while the app is in the background.
            mRuntimeReceiver.unsubscribe(activity);

            synchronized (notifyMutex) {
                mApplicationActive = false;
                notifyMutex.notifyAll();
            }

            // Replaces the activity's current intent with the package's launch intent, so later
            // getIntent() calls see the launch intent instead of the one delivered earlier.
            PackageManager packageManager = activity.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
            activity.setIntent(launchIntent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (Utils.isLaunchActivity(activity)) {
            mApplicationStartTime = System.currentTimeMillis();

            // Routes system configuration changes and low-memory calls for this activity to this
            // object.
            activity.registerComponentCallbacks(this);

            View contentView = activity.findViewById(android.R.id.content);
            if (contentView != null) {
                // Layout changes also trigger a configuration check, which covers resizes that
                // arrive without a configuration change.
                contentView.addOnLayoutChangeListener(this);
            }

            // subscribe immediately compares the current network type with the last known one
            // before registering for broadcasts.
            mRuntimeReceiver = new NativeServicesRuntimeReceiver();
            mRuntimeReceiver.subscribe(activity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mIsInMultiWindowMode = activity.isInMultiWindowMode();
            }

            Configuration configuration = activity.getResources().getConfiguration();
            // The hardware keyboard counts only when it is QWERTY and not hidden; the same test is
            // repeated in onConfigurationChanged.
            mHasQwertyKeyboard = configuration.keyboard == Configuration.KEYBOARD_QWERTY &&
                    configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (Utils.isLaunchActivity(activity)) {
            // Undoes both registrations from onActivityCreated; the network receiver was already
            // unsubscribed in onActivityPaused.
            activity.unregisterComponentCallbacks(this);

            View contentView = activity.findViewById(android.R.id.content);
            if (contentView != null) {
                contentView.removeOnLayoutChangeListener(this);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityStarted(Activity activity) { }
    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Ignores the reported bounds and runs the full check against the view's current
        // configuration.
        onConfigurationChanged(view.getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Measures Unity's current activity rather than the one that raised the callback. If there
        // is none, nothing is updated or sent.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        boolean isInMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                activity.isInMultiWindowMode();
        boolean hasQwertyKeyboard = configuration.keyboard == Configuration.KEYBOARD_QWERTY &&
                configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;


        View contentView = activity.getWindow().getDecorView();
        RectF safeInset = new RectF(0f, 0f, 1f, 1f);
        // Computed before the fields are overwritten, because the comparison needs the previous
        // size.
        boolean isSizeChanged = mDisplayWidth != contentView.getWidth() || mDisplayHeight != contentView.getHeight();
        {
            // The stored size is overwritten on every call, whether or not a message is sent
            // afterward.
            mDisplayWidth = contentView.getWidth();
            mDisplayHeight = contentView.getHeight();

            // Below API 28 no cutout is read, so the inset stays the full rect (0, 0, 1, 1).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                WindowInsets windowInsets = contentView.getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        // The rect's top holds the bottom inset and its bottom holds one minus the
                        // top inset. For example, in a 1080x2340 view with a 90 px top cutout, the
                        // result is (0, 0, 1, 1 - 90/2340 ≈ 0.9615).
                        safeInset = new RectF(
                                (float) displayCutout.getSafeInsetLeft() / contentView.getWidth(),
                                (float) displayCutout.getSafeInsetBottom() / contentView.getHeight(),
                                1f - (float) displayCutout.getSafeInsetRight() / contentView.getWidth(),
                                1f - (float) displayCutout.getSafeInsetTop() / contentView.getHeight());
                    }
                }
            }
        }

        // RectF.equals compares all four coordinates, so any inset change counts. A message is
        // sent if any of the four conditions differs.
        if (isInMultiWindowMode != mIsInMultiWindowMode ||
                hasQwertyKeyboard != mHasQwertyKeyboard ||
                isSizeChanged ||
                !safeInset.equals(mSafeInset)) {
            mIsInMultiWindowMode = isInMultiWindowMode;
            mHasQwertyKeyboard = hasQwertyKeyboard;
            mSafeInset = safeInset;

            try {
                // safeInset is sent as left, top, width and height. For the 90 px top-cutout
                // example, that is 0, 0, 1, ≈0.9615. Density is only ever set in the constructor.
                JSONObject configurationData = new JSONObject()
                        .put("inMultiWindowMode", mIsInMultiWindowMode)
                        .put("hasQwertyKeyboard", mHasQwertyKeyboard)
                        .put("displayMetrics", new JSONObject()
                                .put("width", mDisplayWidth)
                                .put("height", mDisplayHeight)
                                .put("density", mDisplayDensity)
                                .put("safeInset", new JSONObject()
                                        .put("left", mSafeInset.left)
                                        .put("top", mSafeInset.top)
                                        .put("width", mSafeInset.width())
                                        .put("height", mSafeInset.height())));

                CoreUtils.sendUnityMessage("OnConfigurationChanged", configurationData.toString());
            } catch (JSONException e) {
                Log.w(TAG, "Failed to serialize configuration", e);
            }
        }
    }

    @Override
    public void onLowMemory() { }

    @Override
    public void onInitialized(Application application) {
        // Loads the settings once and passes them to both initializers; channels are set up before
        // shortcuts.
        Context context = application.getBaseContext();
        JSONObject settingsObject = Utils.getSettingsObject(context);
        NotificationChannels.setup(context, settingsObject);
        ApplicationShortcuts.setup(context, settingsObject);
    }
}
