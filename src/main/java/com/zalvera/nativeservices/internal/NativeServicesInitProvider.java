/*
 * Runs the plug-in's start-up when the process starts. It hooks activity lifecycle callbacks into
 * the application, reads the JSON settings file from the assets once, and hands the same parsed
 * object to channel setup and then shortcut setup. Unreadable or malformed settings become an
 * empty object, so both setups still run with their defaults. The content methods return null or
 * zero.
 */
package com.zalvera.nativeservices.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the plug-in: Android creates this provider when the process starts, before any activity. It
 * registers the lifecycle listener and sets up channels and shortcuts from the settings data. It
 * serves no content.
 */
public class NativeServicesInitProvider extends ContentProvider {
    private static final String TAG = NativeServicesInitProvider.class.getSimpleName();
    /** The settings data in the assets; a game replaces it with its own. */
    private static final String SETTINGS_DATA = "nativeservices_settings.json";

    @Override
    public boolean onCreate() {
        // The listener is registered before any activity exists, so it also sees the first
        // activity's callbacks.
        Context context = getContext();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        JSONObject data = readSettingsData(context);
        // Both setups read this one object; with empty data NotificationChannels still registers
        // "main".
        NotificationChannels.setup(context, data);
        ApplicationShortcuts.setup(context, data);
        // True tells Android the provider loaded.
        return true;
    }

    /** A file that cannot be read is logged and counts as empty data. */
    private static JSONObject readSettingsData(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_DATA)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream. The bytes are decoded as UTF-8 only
            // after the whole file is in memory, so a multi-byte character split between two
            // buffers stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Failed to read settings data " + SETTINGS_DATA, e);
            return new JSONObject();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
