/*
 * Content provider that sets up app-wide native services when it is created and serves shared
 * files read-only. onCreate loads the bundled JSON settings asset once, hands that object to the
 * notification-channel and shortcut setup, registers an activity lifecycle listener, and clears
 * leftover shared files. Requests for URIs under "/shared/" are mapped by getFileNameForUri to a
 * name, and openFile turns that name into a private file called "share.clip." plus the hex hash of
 * the name. Insert, query, update and delete do nothing.
 */
package com.zalvera.nativeservices;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.ApplicationShortcuts;
import com.zalvera.nativeservices.internal.NotificationChannels;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeServicesProvider extends ContentProvider {
    private static final String TAG = NativeServicesProvider.class.getSimpleName();


    public NativeServicesProvider() {
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        // The application context is used so the instanceof check below can match an Application
        // and register lifecycle callbacks app-wide.
        context = context.getApplicationContext();

        JSONObject nativeData = getSettingsObject(context);

        if (context instanceof Application) {
            Application app = (Application) context;
            app.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        }

        NotificationChannels.setup(context, nativeData);
        ApplicationShortcuts.setup(context, nativeData);

        // Removes every private file with the "share.clip." prefix left from earlier runs, so
        // shared files last only until the provider is next created.
        for (String fileName : context.fileList()) {
            if (fileName.startsWith("share.clip.")) {
                getContext().deleteFile(fileName);
            }
        }
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String fileName = getFileNameForUri(uri);
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (!TextUtils.isEmpty(extension)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // no extension, fallback to unknown
        return "application/octet-stream";
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        String fileName = getFileNameForUri(uri);
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        FileInputStream file = null;
        try {
            // Stored files are named by the hex hash of the requested name, for example "a" has
            // hashCode 97 and maps to "share.clip.61". The mode argument is ignored and the file
            // is always opened for reading.
            file = getContext().openFileInput("share.clip." + Integer.toHexString(fileName.hashCode()));
            // The descriptor is duplicated so it stays valid after the finally block closes the
            // stream.
            return ParcelFileDescriptor.dup(file.getFD());
        } catch (Throwable e) {
            Log.e(TAG, "Failed to open file for " + uri, e);
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writing and querying are not supported: this method and the three below return 0 or null
     * without touching any data.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reads the settings asset in one read sized by available(). An empty asset yields an empty
     * object, and on I/O or JSON errors the failure is logged and an empty object is returned.
     */
    public static JSONObject getSettingsObject(Context context) {
        InputStream is = null;
        try {
            is = context.getAssets().open(Constants.ASSETS_DATA_NAME);
            int size = is.available();
            byte[] buffer = new byte[size];
            size = is.read(buffer);
            if (size <= 0) {
                return new JSONObject();
            }
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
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

    private String getFileNameForUri(@NonNull Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (!path.startsWith("/shared/")) {
            return null;
        }
        // strip the "/shared/" prefix
        return path.substring(8);
    }
}
