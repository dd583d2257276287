/*
 * Checks the startup work done when App.before() creates the plug-in's content provider. That work
 * creates the 'main' notification channel, removes an unknown channel, adds one dynamic shortcut
 * and deletes a leftover share file. The test calls before() and after() itself, not through a
 * rule, so it can stage the stale channel and file first.
 */
package com.zalvera.nativeservices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.robolectric.RuntimeEnvironment;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void providerStartSetsUpChannelsShortcutsAndCleansSharedFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // A channel the plug-in does not define, which the test expects to be deleted at startup.
        nm.createNotificationChannel(new NotificationChannel("stale", "Stale", NotificationManager.IMPORTANCE_LOW));
        // An empty leftover file in the private files directory, which the test expects to be
        // deleted.
        context.openFileOutput("share.clip.1f", Context.MODE_PRIVATE).close();

        App app = new App();
        app.before();

        assertNotNull(nm.getNotificationChannel("main"));
        assertNull(nm.getNotificationChannel("stale"));
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("play", shortcuts.get(0).getId());
        // The single 'play' shortcut must open RedirectActivity.
        assertEquals(RedirectActivity.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
        assertFalse(new File(context.getFilesDir(), "share.clip.1f").exists());

        app.launchGame();
        // Launching the game marks the application active. after() is called by hand because no
        // rule runs here.
        assertTrue(ActivityLifecycleListener.isApplicationActive());
        app.after();
    }
}
