/*
 * Tests MessagingService, the plug-in's Firebase Cloud Messaging service, by calling its callbacks
 * directly. A received message is built from raw FCM extras and forwarded to Unity as OnMessage
 * JSON. When the message carries an alert, it is also posted as a notification whose id is the
 * hash of the alert text. Token callbacks produce OnRegistered and OnDeleteMessages messages, and
 * the token and sender id stay readable afterwards.
 */
package com.zalvera.nativeservices;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final App app = new App();
    private MessagingService service;
    private ShadowNotificationManager posted;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MessagingService.class);
        posted = shadowOf(context.getSystemService(android.app.NotificationManager.class));
    }

    // A message as FCM hands it to the app: the intent extras of com.google.android.c2dm.intent.RECEIVE
    private String receive(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "123456789012");
        // 'from' and 'collapse_key' are expected to be forwarded unchanged in the message JSON.
        bundle.putString("collapse_key", "news");
        // Arguments come as key and value pairs; an odd count would throw at data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        app.messages.clear();
        service.onMessageReceived(new RemoteMessage(bundle));
        App.idle();
        // Null when nothing was sent, otherwise only the first message.
        return app.messages.isEmpty() ? null : app.messages.get(0);
    }

    private String postedText(String text) {
        // Looks up by the hash of the text, the id the service posts the alert under.
        Notification n = posted.getNotification(text.hashCode());
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushMessageIsSentToTheGameAndShown() throws Exception {
        // The test expects gcm.n.sound2 to reach the game as 'sound'. JSON-looking values such as
        // obj, arr and aps arrive as nested JSON, not strings.
        String message = receive("gcm.n.e", "1", "gcm.n.sound2", "coin", "plain", "hello", "obj", "{\"a\":1}",
                "arr", "[1,2]", "aps", "{\"alert\":\"Raid starts now\",\"badge\":3}");

        JSONObject json = new JSONObject(message.substring("OnMessage:".length()));
        assertEquals("123456789012", json.getString("from"));
        assertEquals("news", json.getString("collapse_key"));
        assertEquals("coin", json.getString("sound"));
        assertEquals("hello", json.getString("plain"));
        assertEquals(1, json.getJSONObject("obj").getInt("a"));
        assertEquals(2, json.getJSONArray("arr").getInt(1));
        assertEquals("Raid starts now", json.getJSONObject("aps").getString("alert"));

        // The alert inside aps gives the notification text. The whole aps object travels in the
        // tap intent's notificationData extra, so the badge 3 can be read back there.
        Notification n = posted.getNotification("Raid starts now".hashCode());
        JSONObject extras = new JSONObject(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notificationData"));
        assertEquals(3, extras.getInt("badge"));
    }

    @Test
    public void alertIsTranslatedFromLocKeyAndArgs() {
        // A loc-key naming a string resource resolves to its text, 'Share', and the extra argument
        // does not appear.
        receive("alert", "{\"loc-key\":\"com_zalvera_nativeservices_share\",\"loc-args\":[\"x\"]}");
        assertEquals("Share", postedText("Share"));
        // A loc-key that is not a resource is used as a format string: '%s' and '%s' with [5,9]
        // give 'Level 5 of 9 done'.
        receive("alert", "{\"loc-key\":\"Level %s of %s done\",\"loc-args\":[5,9]}");
        assertEquals("Level 5 of 9 done", postedText("Level 5 of 9 done"));
        // Without loc-args, the unknown key is shown as it is.
        receive("alert", "{\"loc-key\":\"Unknown key\"}");
        assertEquals("Unknown key", postedText("Unknown key"));

        // A null loc-key, or no alert at all, must not post anything.
        int shown = posted.size();
        receive("alert", "{\"loc-key\":null}");
        receive("plain", "no alert");
        assertEquals(shown, posted.size());
    }

    @Test
    public void tokenIsStoredAndSentOnce() {
        // The same token twice produces a single OnRegistered, and deleted messages send a null
        // payload.
        service.onNewToken("token-1");
        service.onNewToken("token-1");
        service.onDeletedMessages();
        assertEquals("[OnRegistered:token-1, OnDeleteMessages:null]", app.messages.toString());

        app.launchGame();
        // The token and sender id are expected to be readable once the game runs, and
        // InstanceIDService reports the same sender id.
        assertEquals("token-1", MessagingService.getToken());
        assertEquals("123456789012", MessagingService.getSenderId());
        assertEquals("123456789012", InstanceIDService.getSenderId());

        app.messages.clear();
        // Starting InstanceIDService with the INSTANCE_ID_EVENT intent sends OnRegistered with
        // whatever token FirebaseInstanceId holds, which is null in this environment.
        Robolectric.buildService(InstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertEquals("[OnRegistered:" + FirebaseInstanceId.getInstance().getToken() + "]", app.messages.toString());
        assertNull(FirebaseInstanceId.getInstance().getToken());
    }
}
