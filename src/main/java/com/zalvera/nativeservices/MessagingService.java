/*
 * Turns each incoming Firebase message into JSON and forwards it to Unity as "OnMessage". It may
 * then post a local notification through NotificationManager.showNotification. Before showing
 * anything, an Apple-style "aps" object is flattened into the top level. The "alert" value is then
 * used directly if it is a string, or resolved through translateAlert if it is an object. Only a
 * non-empty string alert produces a notification, which is posted on the main thread.
 * Deleted-message events are forwarded as "OnDeleteMessages" with a null payload.
 */
package com.zalvera.nativeservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "InternMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) return;
        Map<String, String> data = message.getData();
        // The object is final because the posted Runnable captures it. It is changed after Unity
        // receives its string, so Unity sees "aps" nested while the notification gets the
        // flattened form.
        final JSONObject remoteMessageJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(message.getFrom())) {
                remoteMessageJson.put("from", message.getFrom());
            }
            if (!TextUtils.isEmpty(message.getMessageType())) {
                remoteMessageJson.put("message_type", message.getMessageType());
            }
            if (!TextUtils.isEmpty(message.getCollapseKey())) {
                remoteMessageJson.put("collapse_key", message.getCollapseKey());
            }
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null && !TextUtils.isEmpty(notification.getSound())) {
                remoteMessageJson.put("sound", notification.getSound());
            }

            // Data keys are written after the metadata keys, so a data key named "from" or "sound"
            // overwrites that value.
            for (String key : data.keySet()) {
                String value = data.get(key);
                try {
                    // Only the first and last characters are checked. For example, "{\"a\":1}"
                    // becomes a nested object and "[1,2]" becomes an array. "{oops}" fails to
                    // parse and is stored as plain text by the catch below.
                    if (!value.isEmpty() && value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}') {
                        remoteMessageJson.put(key, new JSONObject(value));
                    } else if (!value.isEmpty() && value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
                        remoteMessageJson.put(key, new JSONArray(value));
                    } else {
                        remoteMessageJson.put(key, value);
                    }
                } catch (JSONException e) {
                    remoteMessageJson.put(key, value);
                }
            }
        } catch (JSONException e) {
            // If a put fails here, the whole message is dropped and Unity is not told.
            return;
        }
        Utils.sendUnityMessage("OnMessage", remoteMessageJson.toString());

        // compatibility with apple json format
        if (remoteMessageJson.has("aps")) {
            // Data values arrive as strings, so "aps" is an object here only when its text was
            // parsed as one above. Its keys replace same-named top-level keys.
            JSONObject aps = remoteMessageJson.optJSONObject("aps");
            if (aps != null) {
                remoteMessageJson.remove("aps");
                Iterator<String> iterator = aps.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        remoteMessageJson.put(key, aps.opt(key));
                    } catch (JSONException ignored) {
                        // Ignore that
                    }
                }
            }
        }
        Object alert = remoteMessageJson.opt("alert");
        if (alert == null) return;

        if (alert instanceof JSONObject) {
            alert = translateAlert((JSONObject) alert, this);
        }
        // A missing loc-key, a non-string alert such as a number, or an empty string ends handling
        // without a notification.
        if (alert == null || !(alert instanceof String) || TextUtils.isEmpty((String) alert)) return;
        final Object finalAlert = alert;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationManager.showNotification(MessagingService.this, (String) finalAlert, remoteMessageJson, false);
            }
        });
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // The event carries no payload, so Unity receives null data.
        Utils.sendUnityMessage("OnDeleteMessages", null);
    }

    /**
     * Returns null when loc-key is missing or JSON null. An unknown key falls back to the key
     * itself, used as a format pattern when arguments exist, e.g. "%s won" with ["5"] gives "5
     * won". A pattern that does not fit its arguments is returned unformatted.
     */
    private String translateAlert(JSONObject alert, Context context) {
        if (alert.isNull("loc-key")) return null;

        String alertKey = alert.optString("loc-key");
        // The loc-key is looked up as a string resource in the app's package; 0 means no such
        // resource exists.
        int resId = context.getResources().getIdentifier(alertKey, "string", context.getPackageName());
        if (alert.has("loc-args")) {
            JSONArray args = alert.optJSONArray("loc-args");
            if (args != null && args.length() > 0) {
                int count = args.length();
                Object[] formatArgs = new Object[count];
                for (int i = 0; i < count; i++) {
                    // opt keeps each argument's JSON type, so a numeric 5 fits "%d" while the
                    // string "5" would not.
                    formatArgs[i] = args.opt(i);
                }
                try {
                    return resId != 0 ? context.getString(resId, formatArgs) : String.format(alertKey, formatArgs);
                } catch (IllegalFormatException ignored) {
                    // A pattern that does not fit its arguments is shown unformatted, as below.
                }
            }
        }
        // This line is also reached when loc-args is absent, not an array, or empty, and when
        // formatting threw.
        return resId != 0 ? context.getString(resId) : alertKey;
    }
}
