/*
 * Forwards each incoming intent to the running Unity activity, or else to the app's launcher
 * activity with the intent's extras, data and action copied over, then finishes itself. onCreate
 * routes the first intent through the same path as later ones.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public final class RedirectActivity extends Activity {

    private static final String TAG = RedirectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Activity activity = UnityPlayer.currentActivity;
        if (intent == null)
            intent = new Intent();
        if (activity != null) {
            intent.setClass(getApplicationContext(), activity.getClass());
            // These flags bring an existing instance of that activity to the front instead of
            // stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Lets the Unity activity's getIntent see the new intent.
            activity.setIntent(intent);
            startActivity(intent);
            finish();
        } else {
            PackageManager pm = getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(getPackageName());
            // Null when the package has no launcher activity; nothing is started then.
            if (launch != null) {
                launch.putExtras(intent);
                launch.setData(intent.getData());
                launch.setAction(intent.getAction());
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launch);
            }
            finish();
        }
    }
}
