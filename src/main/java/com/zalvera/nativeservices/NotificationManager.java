/*
 * Builds Android notifications from HTML content and an optional JSON extras object, then either
 * posts them at once or schedules them with AlarmManager. The public entry points take the
 * player's current activity and move to its UI thread. The package-level showNotification does the
 * work: it resolves titles, icons, layouts and action labels by resource name, picks a channel and
 * group, and computes the delivery time. Scheduled notifications reach BackgroundReceiver as alarm
 * broadcasts and are recorded as a JSON array under one shared preference key, which the save,
 * remove, restore and cancel methods all read and rewrite. The receiver component is enabled when
 * an entry is saved and disabled whenever that store is emptied.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NotificationChannels;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no in-memory state; anything that must outlive a call is kept in
 * the default SharedPreferences.
 */
public class NotificationManager {

    private static final String TAG = NotificationManager.class.getSimpleName();

    /**
     * A null or empty extras string means no extras, while malformed JSON drops the whole call
     * without any log. Nothing happens if there is no current activity. The work runs on the UI
     * thread with isLocal set to true.
     */
    public static void showNotification(@NonNull final String content, @Nullable final String extras) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;

        JSONObject d = null;
        if (!TextUtils.isEmpty(extras)) {
            try {
                d = new JSONObject(extras);
            } catch (JSONException e) {
                return;
            }
        }
        // The parsed value is copied into an effectively final local so the anonymous Runnable can
        // capture it.
        final JSONObject data = d;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotification(activity, content, data, true);
            }
        });

    }

    /**
     * Steps run in a fixed order: launch intent, title, text and style, icons, custom layouts,
     * channel, group, id, actions, build, then timing. isLocal only chooses the extra name under
     * which extras reach RedirectActivity. If extras contain "when", the built notification is
     * scheduled or dropped and never posted here. Otherwise it goes straight to notify.
     */
    static void showNotification(@NonNull Context context, @NonNull String content, @Nullable JSONObject extras, boolean isLocal) {

        final Spanned text = Html.fromHtml(content);

        final Notification.Builder builder = new Notification.Builder(context.getApplicationContext());

        Intent launchIntent = new Intent(context, RedirectActivity.class);
        // Every call gets its own action string. Intents that differ only in extras match each
        // other as PendingIntents, so with request code 0 and FLAG_UPDATE_CURRENT, a shared action
        // would overwrite the extras of earlier notifications' launch intents.
        launchIntent.setAction("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION." + System.currentTimeMillis());
        if (extras != null) {
            launchIntent.putExtra(isLocal ? "localNotificationData" : "notificationData", extras.toString());
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent launch = PendingIntent.getActivity(context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(launch);

        builder.setAutoCancel(true);

        CharSequence title = "";
        // Before N, the app label is the fallback title. From N on, the title stays empty unless
        // extras or the notificationTitle resource supply one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        int resID = 0;
        // A "title" value is first tried as a string resource name and, when no such resource
        // exists, used as literal text. For example, "greeting" shows the text of
        // R.string.greeting if it exists, or the word "greeting" if not. Without a "title" key, a
        // string resource named notificationTitle is used if present.
        if (extras != null && extras.has("title")) {
            title = extras.optString("title");
            if (!TextUtils.isEmpty(title)) {
                resID = context.getResources().getIdentifier(title.toString(), "string", context.getPackageName());
            }
        } else {
            resID = context.getResources().getIdentifier("notificationTitle", "string", context.getPackageName());
        }
        // A found resource always wins over the literal or fallback title. An empty result leaves
        // the content title unset.
        Spanned titleText = Html.fromHtml((resID != 0 ? context.getString(resID) : title).toString());
        if (!TextUtils.isEmpty(titleText)) {
            builder.setContentTitle(titleText);
        }
        builder.setContentText(text);
        // Only text longer than 12 characters gets BigTextStyle, so it can expand beyond one line.
        if (text.length() > 12 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(text);
            builder.setStyle(bigTextStyle);
        }
        int smallIconId = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // The small icon can come from an integer meta-data entry in the manifest. A
                // missing entry, a zero value or any lookup failure falls back to the application
                // icon on the next line.
                smallIconId = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            }
        } catch (Exception e) {
            // no icon in meta-data, the application icon is used
        }
        builder.setSmallIcon(smallIconId == 0 ? context.getApplicationInfo().icon : smallIconId);
        // "icon" names a drawable resource used as the large icon. An unknown name leaves the
        // large icon unset.
        if (extras != null && extras.has("icon")) {
            String icon = extras.optString("icon");
            if (!TextUtils.isEmpty(icon)) {
                int imgResId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if (imgResId != 0) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), imgResId));
                }
            }
        }

        if (extras != null && extras.has("layout")) {
            String layoutName = extras.optString("layout");
            if (!TextUtils.isEmpty(layoutName)) {
                // "layout" may list several comma-separated layout names. The first that resolves
                // to a resource is used and the rest are ignored. "a,b" with only b defined uses
                // b.
                final String[] layoutNames = layoutName.split(",");
                for (final String name : layoutNames) {
                    final int layoutId = context.getResources().getIdentifier(name, "layout", context.getPackageName());
                    if (layoutId != 0) {

                        RemoteViews remoteViews = bindRemoteView(context, layoutId, titleText, text, extras.optJSONObject("layout_args"));
                        // The expanded view defaults to the collapsed one. "layout_big" is
                        // resolved the same way, first match wins, and both views are bound with
                        // the same layout_args.
                        RemoteViews bigRemoteViews = remoteViews;

                        if (extras.has("layout_big")) {
                            String bigLayoutName = extras.optString("layout_big");
                            if (!TextUtils.isEmpty(bigLayoutName)) {
                                for (final String bigName : bigLayoutName.split(",")) {
                                    final int bigLayoutId = context.getResources().getIdentifier(bigName, "layout", context.getPackageName());
                                    if (bigLayoutId != 0) {

                                        bigRemoteViews = bindRemoteView(context, bigLayoutId, titleText, text, extras.optJSONObject("layout_args"));

                                        break;
                                    }
                                }
                            }
                        }


                        // From N on, the collapsed view also serves as the heads-up view. Earlier
                        // versions only get setContent, so the big layout is built but not
                        // applied.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setCustomContentView(remoteViews);
                            builder.setCustomBigContentView(bigRemoteViews);
                            builder.setCustomHeadsUpContentView(remoteViews);
                        } else {
                            builder.setContent(remoteViews);
                        }


                        // Stops after the first layout that resolves, so at most one custom layout
                        // is applied.
                        break;
                    }
                }
            }
        }

        // The default "main" is kept whenever the requested name is empty or NotificationChannels
        // does not report it as existing. If a "channel" key is present but unknown, the result is
        // "main" and "origin" is not consulted.
        String channel = "main";
        // "origin" is used when no "channel" is given
        if (extras != null && extras.has("channel")) {
            String requested = extras.optString("channel");
            if (!TextUtils.isEmpty(requested) && NotificationChannels.isChannelExists(requested)) {
                channel = requested;
            }
        } else if (extras != null && extras.has("origin")) {
            String origin = extras.optString("origin");
            if (!TextUtils.isEmpty(origin) && NotificationChannels.isChannelExists(origin)) {
                channel = origin;
            }
        }

        // From O on, the channel id is attached and "timeout" (milliseconds, only if positive)
        // auto-dismisses the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);

            if (extras != null && extras.has("timeout")) {
                long timeout = extras.optLong("timeout");
                if (timeout > 0) {
                    builder.setTimeoutAfter(timeout);
                }
            }

        } else {
            // Below O, the builder is handed to NotificationChannels for this channel. A false
            // result ends the call, so a muted channel's notification is neither shown nor
            // scheduled.
            boolean enabled = NotificationChannels.notificationDataForChannel(context, channel, builder);
            if (!enabled) {
                Log.d(TAG, "This notification channel was muted by user");
                return;
            }
        }

        // Every notification gets a group, "default" unless "group" is non-empty. On O and later,
        // GROUP_ALERT_CHILDREN makes the children alert rather than the group summary that notify
        // posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String group = "default";
            if (extras != null && extras.has("group")) {
                String requested = extras.optString("group");
                if (!TextUtils.isEmpty(requested)) {
                    group = requested;
                }
            }
            builder.setGroup(group);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
            }
        }

        builder.setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The timestamp is shown unless "show_when" is present and reads as false. optBoolean
            // also yields false for values that are not booleans.
            builder.setShowWhen(extras == null || !extras.has("show_when") || extras.optBoolean("show_when"));
        }

        // By default the id is the hash of the plain text, so two notifications with the same text
        // share an id and the later replaces the earlier. A non-empty "notification_id" string is
        // hashed instead, so "daily" always maps to the same int.
        int id = text.toString().hashCode();
        if (extras != null) {
            if (!TextUtils.isEmpty(extras.optString("notification_id"))) {
                id = extras.optString("notification_id").hashCode();
            }
        }

        // Each entry of "actions" becomes a button that starts an activity. An entry with neither
        // "action" nor "uri" is skipped, and a "uri" alone yields ACTION_VIEW.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && extras != null && extras.has("actions")) {
            JSONArray actions = extras.optJSONArray("actions");
            if (actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.optJSONObject(i);
                    if (action != null) {

                        Intent intent;

                        if (action.has("action")) {
                            intent = new Intent(action.optString("action"), action.has("uri") ? Uri.parse(action.optString("uri")) : null);
                        } else if (action.has("uri")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("uri")));
                        } else {
                            continue;
                        }

                        String icon = action.has("icon") ? action.optString("icon") : null;
                        int iconId = 0;
                        // The icon is a drawable name. Missing, empty, the text "null" or an
                        // unknown name all fall back to the platform btn_default drawable.
                        if (!TextUtils.isEmpty(icon) && !"null".equals(icon)) {
                            iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                            if (iconId == 0) {
                                iconId = android.R.drawable.btn_default;
                            }
                        } else {
                            iconId = android.R.drawable.btn_default;
                        }
                        int stringId = 0;
                        String actionTitle = null;
                        if (action.has("title")) {
                            actionTitle = action.optString("title");
                            if (!TextUtils.isEmpty(actionTitle) && !"null".equals(actionTitle)) {
                                stringId = context.getResources().getIdentifier(actionTitle, "string", context.getPackageName());
                            }
                        }
                        // The label follows the same resource-first rule as the title.
                        // {"title":"ok"} shows R.string.ok if it exists and the literal "ok"
                        // otherwise, while a missing, empty or "null" title shows the platform
                        // "untitled" string.
                        if (stringId != 0 || TextUtils.isEmpty(actionTitle) || "null".equals(actionTitle)) {
                            if (stringId == 0) {
                                stringId = android.R.string.untitled;
                            }
                            actionTitle = context.getString(stringId);
                        }
                        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(iconId, actionTitle, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        builder.addAction(actionBuilder.build());

                    }
                }
            }
        }

        Notification notification;
        // Before JELLY_BEAN, build() was unavailable and getNotification() produced the
        // Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // A "when" value (epoch milliseconds) switches to scheduling. After any whenCondition
        // adjustments, a time that is not in the future means the notification is neither
        // scheduled nor posted.
        if (extras != null && extras.has("when")) {
            long when = extras.optLong("when");

            if (extras.has("whenCondition")) {
                JSONObject condition = extras.optJSONObject("whenCondition");
                if (condition != null) {

                    // Treats "when" as a wall-clock time in the device zone by subtracting the
                    // zone's offset at that time, DST included only where it applies. In UTC+3, a
                    // value meaning 09:00 UTC becomes 06:00 UTC, which is 09:00 local. If the
                    // result is already past, it moves one day ahead.
                    if (condition.has("local") && condition.optBoolean("local")) {
                        TimeZone tz = TimeZone.getDefault();
                        long offset = tz.getOffset(when - tz.getRawOffset());
                        when -= offset;
                        if (when < System.currentTimeMillis()) {
                            when += AlarmManager.INTERVAL_DAY;
                        }
                    }

                    // "period" is an hour range "start-end" with both in 0..23 and not equal; the
                    // end hour is exclusive. Anything other than two dash-separated parts is only
                    // logged and leaves "when" unchanged.
                    if (condition.has("period")) {
                        String period = condition.optString("period");
                        String[] split = period.split("-");
                        if (split.length == 2) {
                            int start = Integer.parseInt(split[0]);
                            int end = Integer.parseInt(split[1]);
                            if (start < 0 || start >= 24 || end < 0 || end >= 24 || start == end) {
                                Log.e(TAG, "Wrong whenCondition period format: out of bounds");
                            } else {
                                Calendar calendar = Calendar.getInstance();

                                calendar.setTimeInMillis(when);

                                int notifyHour = calendar.get(Calendar.HOUR_OF_DAY);

                                // Example with "9-18": 20:30 is outside, so the hour becomes 09:00
                                // the same day; since that is earlier than "when", one day is
                                // added, giving 09:00 tomorrow. 07:15 becomes 09:00 today, which
                                // is later and kept. For the wrapping range "22-6", 03:00 is
                                // inside and kept unchanged. Seconds and milliseconds from the
                                // original time stay in place.
                                if (start < end) {
                                    if (notifyHour < start || notifyHour >= end) {
                                        calendar.set(Calendar.HOUR_OF_DAY, start);
                                        calendar.set(Calendar.MINUTE, 0);
                                    }
                                } else {
                                    if (notifyHour >= start || notifyHour < end) {
                                        // already inside the period that wraps past midnight
                                    } else {
                                        calendar.set(Calendar.HOUR_OF_DAY, start);
                                        calendar.set(Calendar.MINUTE, 0);
                                    }
                                }
                                // The comparison is against the adjusted calendar, so a time
                                // inside the period stays equal and is kept as is.
                                if (when > calendar.getTimeInMillis()) {
                                    when = calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY;
                                } else {
                                    when = calendar.getTimeInMillis();
                                }
                            }
                        } else {
                            Log.e(TAG, "Wrong whenCondition period format: must be int range");
                        }
                    }
                    // A positive "expires" drops the notification when the final time, period
                    // shift included, lies after it.
                    if (condition.has("expires")) {
                        long expires = condition.optLong("expires");
                        if (expires > 0 && when > expires) {
                            return;
                        }
                    }

                } else {
                    Log.e(TAG, "whenCondition must be json object");
                }
            }

            // notification.when is overwritten with the scheduled time.
            if (when > System.currentTimeMillis()) {
                notification.when = when;
                Intent intent = new Intent(context, BackgroundReceiver.class);
                // The action carries the id, so each id has its own broadcast PendingIntent.
                // Scheduling the same id again replaces the earlier alarm instead of adding a
                // second one.
                intent.setAction(BackgroundReceiver.ACTION_NOTIFY + "." + id);
                intent.putExtra(BackgroundReceiver.NOTIFICATION_ID, id);
                intent.putExtra(BackgroundReceiver.NOTIFICATION, notification);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
                }
                // The raw content and extras are stored so that cancelFutureNotifications can
                // rebuild this PendingIntent and restoreNotificationData can reschedule it.
                saveNotificationData(context, id, content, extras);
            }
        } else {
            notify(context, id, notification);
        }
    }

    /**
     * Cancels every notification already shown by the app. Alarms still pending stay scheduled.
     */
    public static void clearAllNotifications() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                        activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
        });
    }

    /**
     * Only ids recorded in the preference store can be cancelled.
     */
    public static void cancelFutureNotifications() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String data = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null && object.has("id")) {
                            int id = object.optInt("id");
                            Intent intent = new Intent(activity, BackgroundReceiver.class);
                            intent.setAction(BackgroundReceiver.ACTION_NOTIFY + "." + id);
                            // Rebuilds a PendingIntent with the same component and action that was
                            // used when scheduling, so it matches the stored alarm; AlarmManager
                            // cancels that alarm and the PendingIntent itself is then cancelled.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, 0);
                            AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            if (manager != null) {
                                manager.cancel(pendingIntent);
                            }
                            pendingIntent.cancel();

                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to cancel scheduled notifications due to json exception", e);
                }
                // The store is emptied and the receiver disabled even when parsing failed above,
                // so after this call no recorded alarm remains tracked.
                preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", "[]").apply();
                activity.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(activity, BackgroundReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        });
    }

    /**
     * Rewrites the stored list without the entries for this id. Entries that are not objects are
     * dropped too, and an entry with no "id" counts as id 0.
     */
    static void removeNotificationData(Context context, int id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String data = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
        try {
            JSONArray array = new JSONArray(data);
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null && object.optInt("id") != id) {
                    filtered.put(object);
                }
            }
            preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", filtered.toString()).apply();
            // Once the list is empty, the receiver is disabled, matching saveNotificationData
            // enabling it.
            if (filtered.length() == 0) {
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, BackgroundReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to remove scheduled notifications due to json exception", e);
        }
    }

    /**
     * Empties the store and disables the receiver before rescheduling. Every still-future entry is
     * then saved again and the receiver re-enabled by showNotification, while past or incomplete
     * entries are simply lost.
     */
    static void restoreNotificationData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String data = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
        try {
            JSONArray array = new JSONArray(data);
            preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", "[]").apply();
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, BackgroundReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null || !object.has("id") || !object.has("content")) {
                    continue;
                }
                JSONObject extras = object.optJSONObject("extras");
                if (extras != null && extras.has("when")) {
                    long when = extras.optLong("when");
                    if (when > System.currentTimeMillis()) {
                        // The check uses the stored "when" before any whenCondition is applied
                        // again. showNotification then repeats the local-time and period
                        // adjustments from the original extras.
                        showNotification(context, object.optString("content"), object.optJSONObject("extras"), true);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to restore scheduled notifications due to json exception", e);
        }
    }

    /**
     * Posts nothing when ActivityLifecycleListener.isApplicationActive() returns true or the
     * service is missing. In that case the show time below is not recorded either.
     */
    static void notify(Context context, int id, Notification notification) {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null || ActivityLifecycleListener.isApplicationActive()) {
            return;
        }
        notificationManager.notify(id, notification);
        // From N on, the same object is posted a second time as the group summary. Its id is the
        // group name's hash and its defaults are cleared. The group was always set on LOLLIPOP and
        // later, so getGroup() is non-null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.flags |= Notification.FLAG_GROUP_SUMMARY;
            notification.defaults = 0;
            notificationManager.notify(notification.getGroup().hashCode(), notification);
        }
        // Records when a notification was last posted under its own key, separate from the
        // scheduled list.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(
                "com.zalvera.nativeservices.notification_show_time", System.currentTimeMillis()
        ).apply();
    }

    /**
     * Inserts or replaces by id. index starts at the array length, so a new id is appended, while
     * an existing id is overwritten in place, keeping at most one entry per id.
     */
    private static void saveNotificationData(Context context, int id, String content, JSONObject data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String notificationData = preferences.getString("com.zalvera.nativeservices.scheduled_notifications", "[]");
        try {
            JSONArray array = new JSONArray(notificationData);
            int index = array.length();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && item.optInt("id") == id) {
                    index = i;
                    break;
                }
            }
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("extras", data);
            object.put("content", content);
            array.put(index, object);

            preferences.edit().putString("com.zalvera.nativeservices.scheduled_notifications", array.toString()).apply();
            // Enables BackgroundReceiver whenever an entry is stored, since alarm broadcasts need
            // it.
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, BackgroundReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize scheduled notifications due to json exception", e);
        }
    }

    /**
     * Inflates the layout locally only to learn the type of each view named in args, while all
     * changes go to the RemoteViews. android.R.id.text1 and text2 receive the title and text
     * whether or not the layout contains them.
     */
    private static RemoteViews bindRemoteView(Context context, int layoutId, CharSequence title, CharSequence text, JSONObject args) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater, a bare View stands in. It has none of the resource ids, so every
        // arg is skipped and only text1 and text2 are set.
        View view = inflater != null ? inflater.inflate(layoutId, null) : new View(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        remoteViews.setTextViewText(android.R.id.text1, title);
        remoteViews.setTextViewText(android.R.id.text2, text);

        if (args != null) {

            Iterator<String> iterator = args.keys();
            while (iterator.hasNext()) {
                final String keyId = iterator.next();

                // Each key in args is a view id name in this package. Unknown names and views
                // missing from the layout are skipped.
                int id = context.getResources().getIdentifier(keyId, "id", context.getPackageName());
                if (id == 0) {
                    continue;
                }

                View v = view.findViewById(id);
                if (v == null) {
                    continue;
                }

                String arg = args.optString(keyId);
                if (v instanceof ImageView) {// values without spaces are drawable resource names
                    if (!TextUtils.isEmpty(arg) && !arg.contains(" ")) {
                        int imgResId = context.getResources().getIdentifier(arg, "drawable", context.getPackageName());
                        if (imgResId != 0) {
                            remoteViews.setImageViewResource(id, imgResId);
                        }
                    }
                } else if (v instanceof TextView) {
                    // TextView values are rendered as HTML, so "<b>x</b>" shows a bold x.
                    remoteViews.setTextViewText(id, arg == null ? "" : Html.fromHtml(arg));
                } else {
                    Log.w(TAG, "Push layout view with id " + keyId + " not TextView or ImageView");
                }

                // Every view bound from args is made visible, even an ImageView whose drawable was
                // not found or a view of another type.
                remoteViews.setViewVisibility(id, View.VISIBLE);
            }

        }
        return remoteViews;
    }
}
