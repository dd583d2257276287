/*
 * Tests Utils' static helpers against the App rule's game activity: launch intent and session
 * info, JSON to Bundle conversion, toast, e-mail chooser, error logging, crash, and the pointer
 * icon and capture of the content view. Errors appear as "OnError:" strings in app.messages. Most
 * tests get their activity from app.launchGame(). The first builds its own UnityPlayerActivity
 * with a chosen intent and hands it to the rule through app.game, so that the intent's parts can
 * be checked.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.PointerIcon;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final App app = new App();

    @Test
    public void launchIntentAndSessionInfoDescribeTheRunningGame() throws Exception {
        // Before any game activity exists, both helpers return null rather than throwing.
        assertNull(Utils.getLaunchIntent());
        assertNull(Utils.getSessionInfo());

        // setup() runs the full create, start and resume sequence, and the UnityPlayerActivity
        // onCreate shown here makes the activity UnityPlayer.currentActivity.
        app.game = Robolectric.buildActivity(UnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("game://invite")).putExtra("friend", "ann")).setup();

        // The intent is flattened into alternating keys and values: "action" and the action,
        // "launchUri" and the data string, then each extra. Here that is one extra, friend=ann, so
        // six strings.
        assertEquals("[action, android.intent.action.VIEW, launchUri, game://invite, friend, ann]",
                Arrays.toString(Utils.getLaunchIntent()));
        JSONObject info = new JSONObject(Utils.getSessionInfo());
        assertEquals(NativeServicesRuntimeReceiver.getNetworkType(), info.getString("networkType"));
        assertTrue(info.getLong("startTime") > 0);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, info.getJSONObject("displayMetrics").getInt("width"));
        assertEquals(1.0, info.getJSONObject("displayMetrics").getJSONObject("safeInset").getDouble("height"), 0);
        assertEquals(false, info.getBoolean("inMultiWindowMode"));
        assertEquals(false, info.getBoolean("hasQwertyKeyboard"));
        assertEquals(false, info.getBoolean("pointerCaptured"));
        // Only the key is checked, since the amount of memory varies from run to run.
        assertTrue(info.has("totalMemory"));
    }

    @Test
    public void jsonToBundleKeepsTheValueTypes() {
        // The types are kept: 7 comes back from getInt, while 12345678901 exceeds the int maximum
        // of 2147483647 and must come back from getLong; 1.5 is a double and true a boolean.
        Bundle bundle = Utils.jsonToBundle("{\"s\":\"text\",\"b\":true,\"i\":7,\"l\":12345678901,\"d\":1.5}");
        assertEquals("text", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(7, bundle.getInt("i"));
        assertEquals(12345678901L, bundle.getLong("l"));
        assertEquals(1.5, bundle.getDouble("d"), 0);

        // Empty input and unparsable input end differently: "" gives null, but "not json" gives an
        // empty Bundle.
        assertNull(Utils.jsonToBundle(""));
        assertTrue(Utils.jsonToBundle("not json").isEmpty());
    }

    @Test
    public void toastEMailAndErrors() {
        Activity game = app.launchGame();

        Utils.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // The mail intent is an ACTION_SENDTO with a mailto: URI, wrapped in a chooser that the
        // game activity starts.
        Utils.sendEMail("dev@example.com", "Bug", "It crashed");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dev@example.com", mail.getDataString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, so the next sendEMail takes its no-client path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Utils.sendEMail("dev@example.com", "Bug", "It crashed");
        // Placeholders are filled by position: {0} takes 3 and {1} takes "timeout", giving "Level
        // 3 failed: timeout".
        Utils.logE("Level {0} failed: {1}", 3, "timeout");
        // Only the last two messages are compared, so messages added by earlier steps do not
        // matter.
        assertEquals("[OnError:No email clients installed, OnError:Level 3 failed: timeout]",
                app.messages.subList(app.messages.size() - 2, app.messages.size()).toString());

        assertThrows(RuntimeException.class, new org.junit.function.ThrowingRunnable() {
            @Override
            public void run() {
                Utils.crash();
            }
        });
    }

    @Test
    public void pointerCaptureAndIconApplyToTheContentView() {
        Activity game = app.launchGame();
        View content = game.findViewById(android.R.id.content);

        // Each call returns true once the icon is applied. TYPE_HAND is set as is, while -1 leaves
        // the content view with an icon of TYPE_CUSTOM.
        assertTrue(Utils.setPointerIcon(PointerIcon.TYPE_HAND));
        assertEquals(PointerIcon.TYPE_HAND, content.getPointerIcon().getType());
        assertTrue(Utils.setPointerIcon(-1));
        assertEquals(PointerIcon.TYPE_CUSTOM, content.getPointerIcon().getType());

        // Robolectric's window manager grants no pointer capture, so only the request is seen here
        assertTrue(Utils.setPointerCapture(true));
        // After the rule's after() has run, both helpers return false where they returned true
        // above.
        app.after();
        assertEquals(false, Utils.setPointerCapture(true));
        assertEquals(false, Utils.setPointerIcon(-1));
    }
}
