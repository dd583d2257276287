/*
 * Starts the plug-in under Robolectric and stands in for the game, printing each Unity message the
 * plug-in sends. The provider is registered first, then Firebase is initialized and a listener is
 * installed. Only then is the game activity built and driven, a few static Utils calls are
 * printed, and the activity is torn down.
 */
package com.zalvera.nativeservices.example;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.NativeServicesProvider;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.internal.UnityMessageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Starts the plug-in under Robolectric the way Android starts it and plays the game's (Unity's) part:
 * it prints every Unity message the plug-in sends and what a few of its static calls return.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is the package name plus a suffix, e.g.
        // com.example.game.NativeServicesProvider for package com.example.game.
        Robolectric.setupContentProvider(NativeServicesProvider.class, context.getPackageName() + ".NativeServicesProvider");
        FirebaseApp.initializeApp(context);
        // Installed before the activity starts because CoreUtils drops messages sent while no
        // listener is set.
        CoreUtils.setUnityMessageListener(new UnityMessageListener() {
            @Override
            public void OnMessage(String method, String message) {
                System.out.println("Unity message " + method + ": " + message);
            }
        });

        // setup() runs create, start and resume with the app's own launch intent.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();

        System.out.println("Utils.getSessionInfo() = " + Utils.getSessionInfo());
        System.out.println("Utils.getLaunchIntent() = " + Arrays.toString(Utils.getLaunchIntent()));
        // The sample JSON mixes an int, a string and a boolean value.
        System.out.println("Utils.jsonToBundle(...) = " + Utils.jsonToBundle("{\"level\": 3, \"name\": \"forest\", \"sound\": true}"));
        Utils.logE("Example error {0}", 42);

        // Teardown runs in reverse lifecycle order.
        game.pause().stop().destroy();
    }
}
