/*
 * Builds an ordered map of channel ids to display names from the settings data, resolving names
 * through string resources, then from API 26 registers each as a system channel. Below API 26 each
 * channel's muted flag is kept in the default shared preferences under a prefixed key, and
 * notificationDataForChannel checks it before a notification is built. setup must run before the
 * map is read. It empties the map first, so a second call replaces the channels.
 */
package com.zalvera.nativeservices.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification channels listed under "channels" in the settings data, "main" always among
 * them. From API 26 they are system channels; before it they are kept here, and the user mutes
 * them in NotificationSettingsActivity.
 */
public class NotificationChannels extends SettingsDataInitializer {
    private static final String TAG = NotificationChannels.class.getSimpleName();
    private static final String MAIN_CHANNEL = "main";
    private static final String MUTED_KEY = "com.zalvera.nativeservices.muted_channel.";
    /** Channel ids to their names, in the order of the settings data. */
    private static final Map<String, String> channels = new LinkedHashMap<>();

    public static void setup(@NonNull Context context, @NonNull JSONObject data) {
        channels.clear();
        JSONArray list = data.optJSONArray("channels");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject channel = list.optJSONObject(i);
            String id = channel != null ? channel.optString("id") : null;
            // optString gives "" for a missing id and "null" for a JSON null, and an entry that is
            // not an object gives no channel; each case is logged and skipped. A repeated id keeps
            // its first position and takes the last name.
            if (TextUtils.isEmpty(id) || "null".equals(id)) {
                Log.e(TAG, "Failed to register notification channel with empty id");
                continue;
            }
            // Without a "name", the id itself is looked up as a resource name: {"id":"news"} shows
            // the string resource news, or else the text "news".
            channels.put(id, getStringByResourceName(context, channel.optString("name", id)));
        }
        // Added last, so "main" is the final row unless the data lists it.
        if (!channels.containsKey(MAIN_CHANNEL)) {
            channels.put(MAIN_CHANNEL, getStringByResourceName(context, MAIN_CHANNEL));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                for (Map.Entry<String, String> channel : channels.entrySet()) {
                    // Every channel gets default importance. Creating a channel that already
                    // exists updates its name.
                    notificationManager.createNotificationChannel(new NotificationChannel(
                            channel.getKey(), channel.getValue(), NotificationManager.IMPORTANCE_DEFAULT));
                }
            }
        }
    }

    public static boolean isChannelExists(String id) {
        return channels.containsKey(id);
    }

    public static Map<String, String> getChannels() {
        // The map itself is returned, and the settings list reads its keys and values directly.
        return channels;
    }

    /**
     * Before API 26: gives the builder what a system channel would (default sound, vibration and
     * lights). False means the user muted the channel.
     */
    public static boolean notificationDataForChannel(@NonNull Context context, String channel, @NonNull Notification.Builder builder) {
        if (isChannelMuted(context, channel)) {
            return false;
        }
        builder.setDefaults(Notification.DEFAULT_ALL);
        return true;
    }

    public static boolean isChannelMuted(Context context, String channel) {
        // An unset key reads as false, so every channel starts unmuted. Ids not in the settings
        // data are stored and read the same way.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MUTED_KEY + channel, false);
    }

    public static void setChannelMuted(Context context, String channel, boolean muted) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(MUTED_KEY + channel, muted).apply();
    }
}
