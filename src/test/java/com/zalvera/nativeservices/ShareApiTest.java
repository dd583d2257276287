/*
 * Tests ShareApi's three ways of sharing (text, raw bytes with a MIME type, and a resource at a
 * file or http URI) against the game activity launched in setUp. Results may arrive after the call
 * returns, so awaitShared polls until the game activity has started a chooser or an error message
 * reaches app.messages, then unwraps the ACTION_SEND intent. assertServed reads the EXTRA_STREAM
 * content URI back through the activity's ContentResolver. It checks that the URI lies under the
 * provider's /shared/ path and that the intent and the provider report the same MIME type. Errors
 * come back as "OnError:" strings.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalvera.nativeservices.tools.ShareApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareApiTest {
    /**
     * The served stream is compared byte for byte with these seven bytes. The server test sends
     * the same bytes as card.jpg and expects image/jpeg, so the type cannot come from the content.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    @Rule
    public final App app = new App();
    private Activity game;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        game = app.launchGame();
        resolver = game.getContentResolver();
        // Clears whatever launchGame left behind, so an old message neither ends awaitShared's
        // loop early nor breaks the exact list compared in emptyOrUnreadableInputSendsOnError.
        app.messages.clear();
    }

    private Intent awaitShared() throws InterruptedException {
        Intent chooser = null;
        // The loop stops at the first of three events: 100 rounds of 50 ms (about 5 s) pass, a
        // chooser appears, or a message arrives. The last two return null, which the missing-file
        // case relies on.
        for (int i = 0; i < 100 && chooser == null && app.messages.isEmpty(); i++) {
            Thread.sleep(50);
            App.idle();
            // getNextStartedActivity removes the intent it returns, so each awaitShared call sees
            // only the share made since the previous one, as the two shares in one test need.
            chooser = shadowOf(game).getNextStartedActivity();
        }
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private Uri assertServed(Intent send, String type, byte[] bytes) throws IOException {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://com.zalvera.nativeservices.NativeServicesProvider/shared/"));
        assertEquals(type, send.getType());
        assertEquals(type, resolver.getType(uri));
        InputStream in = resolver.openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the stream one byte at a time until read() returns -1.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        assertArrayEquals(bytes, out.toByteArray());
        return uri;
    }

    @Test
    public void shareText() throws Exception {
        ShareApi.shareText("Join me in the game");
        Intent send = awaitShared();
        assertEquals("text/plain", send.getType());
        assertEquals("Join me in the game", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareDataIsServedByTheProvider() throws Exception {
        ShareApi.shareData(PNG, "image/png", "My score");
        Intent send = awaitShared();
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = assertServed(send, "image/png", PNG);

        // The path keeps the same file name and changes only the folder, so the two null results
        // show that the provider answers only for /shared/.
        Uri outside = Uri.parse(uri.toString().replace("/shared/", "/private/"));
        assertNull(resolver.getType(outside));
        assertNull(resolver.openFileDescriptor(outside, "r"));
    }

    @Test
    public void shareResourceFromAFileAndFromAServer() throws Exception {
        File file = File.createTempFile("badge", ".png");
        OutputStream out = new FileOutputStream(file);
        out.write(PNG);
        out.close();
        // A null second argument is the optional text; the type image/png is expected from the
        // temporary file's .png suffix.
        ShareApi.shareResource(file.toURI().toString(), null);
        assertServed(awaitShared(), "image/png", PNG);

        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The handler sets no Content-Type header, so the expected image/jpeg can only
                // come from the .jpg path.
                exchange.sendResponseHeaders(200, PNG.length);
                exchange.getResponseBody().write(PNG);
                exchange.close();
            }
        });
        server.start();
        try {
            ShareApi.shareResource("http://127.0.0.1:" + server.getAddress().getPort() + "/card.jpg", "Look");
            Intent send = awaitShared();
            assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
            assertServed(send, "image/jpeg", PNG);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyOrUnreadableInputSendsOnError() throws Exception {
        ShareApi.shareText("");
        ShareApi.shareData(new byte[0], "image/png", "x");
        ShareApi.shareResource("", "x");
        // All three messages are checked right after the calls, with no awaitShared, in call
        // order, and the list must hold exactly these three.
        assertEquals("[OnError:NativeServicesShareAPIShareText error: text is empty, "
                + "OnError:NativeServicesShareAPIShareData error: data is empty, "
                + "OnError:NativeServicesShareAPIShareResource error: resourceUri is empty]", app.messages.toString());

        app.messages.clear();
        ShareApi.shareResource("file:///no/such/card.png", "x");
        // A file that does not exist ends the wait with a message rather than a chooser. The
        // message names the path taken from the URI.
        assertNull(awaitShared());
        assertTrue(app.messages.get(0).startsWith("OnError:NativeServicesShareAPIShareResource download error: /no/such/card.png"));
    }
}
