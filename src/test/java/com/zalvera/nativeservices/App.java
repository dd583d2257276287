/*
 * JUnit rule that sets up the plug-in for each test and clears its static state afterwards. It
 * creates the plug-in's content provider, initializes Firebase and registers itself as the Unity
 * message listener. Tests call launchGame once before() has run. after() destroys any launched
 * game and resets the static Unity activity, the listener and the Firebase instances, so no state
 * passes from one test to the next.
 */
package com.zalvera.nativeservices;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.internal.UnityMessageListener;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the plug-in as Android and the game do, and records the Unity messages it sends. */
public final class App extends ExternalResource implements UnityMessageListener {
    /**
     * Each entry is 'method:message', and tests split it at the first colon.
     */
    public final List<String> messages = new ArrayList<>();
    /**
     * Null until launchGame runs; tests drive pause, resume and configuration changes through it.
     */
    public ActivityController<UnityPlayerActivity> game;

    @Override
    public void before() {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is the package name plus '.NativeServicesProvider'. Creating the provider
        // runs the plug-in's startup work, which AppStartTest checks.
        Robolectric.setupContentProvider(NativeServicesProvider.class, context.getPackageName() + ".NativeServicesProvider");
        FirebaseApp.initializeApp(context);
        CoreUtils.setUnityMessageListener(this);
    }

    public UnityPlayerActivity launchGame() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, so the activity gets the same intent a launcher start
        // would give it.
        game = Robolectric.buildActivity(UnityPlayerActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        return game.get();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, which Robolectric otherwise leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void OnMessage(String method, String message) {
        messages.add(method + ":" + message);
    }

    @Override
    public void after() {
        if (game != null) {
            // Takes the activity through pause, stop and destroy in order, so lifecycle listeners
            // see each step.
            game.pause().stop().destroy();
            game = null;
        }
        // Static fields outlive a test, so they are cleared here.
        UnityPlayer.currentActivity = null;
        CoreUtils.setUnityMessageListener(null);
        FirebaseApp.clearInstancesForTest();
    }
}
