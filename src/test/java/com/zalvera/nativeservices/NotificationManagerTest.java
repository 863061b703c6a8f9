/*
 * Robolectric tests that call NotificationManager.showNotification with JSON extras. They then
 * check three things: what is posted to the notification manager, which alarms are set, and which
 * entries are kept in default shared preferences under the scheduled key. Every test starts the
 * host through ExampleHost.start and sets the default time zone to UTC, so that at() values and
 * wall-clock conversions are fixed, and @After restores the zone. A notification shown while the
 * game is active is not posted, so tests that expect a posted notification pause the game first.
 * Scheduled entries become alarms whose broadcast to BackgroundReceiver posts them later, removes
 * the stored entry and leaves the receiver disabled.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NotificationChannels;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    /**
     * Preference key of the JSON array of scheduled entries. stored() reads it with "[]" as the
     * default when nothing was written, and rebootReschedulesOnlyFutureEntries writes it directly.
     */
    private static final String SCHEDULED = "com.zalvera.nativeservices.scheduled_notifications";
    /**
     * Captured when JUnit builds the test instance, which is before start() switches to UTC, so
     * restoreTimeZone puts back the zone the JVM had.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private Application app;

    @Before
    public void start() {
        // UTC comes first so that at() values and the wall-clock period checks in
        // whenConditionMovesOrDropsTheTime match the hours written in the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ExampleHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /** 2100-01-01 at that UTC hour and minute. */
    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() removes the current seconds and milliseconds, so at(1, 0, 0) is exactly midnight
        // and can be compared with alarm trigger times.
        calendar.clear();
        calendar.set(2100, Calendar.JANUARY, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /** The time of the alarm that the notification sets, or 0 for none. */
    private static long scheduledFor(String extras) {
        // Earlier alarms are cancelled so that get(0) below is the alarm of this call only; a
        // notification that schedules nothing leaves the list empty and gives 0.
        ExampleHost.cancelAlarms();
        NotificationManager.showNotification("Later", extras);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = ExampleHost.alarms().getScheduledAlarms();
        return alarms.isEmpty() ? 0 : alarms.get(0).triggerAtTime;
    }

    private static String channelOf(String text) {
        for (StatusBarNotification posted : ExampleHost.notifications()) {
            // This relies on a notification with a notification_id being posted under that id's
            // hash, as checked in notificationIsPostedWithItsExtras, and one without it under the
            // hash of its content text.
            if (posted.getId() == text.hashCode()) {
                return posted.getNotification().getChannelId();
            }
        }
        return null;
    }

    private String stored() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(SCHEDULED, "[]");
    }

    @Test
    public void notificationIsPostedWithItsExtras() {
        // While the game is active showNotification posts nothing, as StartTest checks, so the
        // game is paused first.
        ExampleHost.game.pause();
        NotificationManager.showNotification("<b>Hi</b> there, a long text",
                "{\"title\":\"Title\",\"group\":\"g\",\"notification_id\":\"hi\",\"show_when\":false,\"timeout\":60000,"
                        + "\"actions\":[{\"action\":\"com.example.OPEN\",\"title\":\"Open\"},{\"title\":\"No intent\"}]}");

        StatusBarNotification posted = ExampleHost.notifications().get(0);
        Notification notification = posted.getNotification();
        assertEquals("hi".hashCode(), posted.getId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The HTML bold tags are stripped from the big text, while their inner text stays.
        assertEquals("Hi there, a long text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("g", notification.getGroup());
        assertEquals(60000, notification.getTimeoutAfter());
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
        // Only the action with an "action" string becomes a button; the one with just a title is
        // left out.
        assertEquals(1, notification.actions.length);
        assertEquals("Open", notification.actions[0].title);
        assertTrue(Utils.getNotificationShowTime() > 0);
    }

    @Test
    public void channelsComeFromTheSettingsDataAndCanBeMuted() throws Exception {
        // A "main" channel exists before any setup, and setting up "news" keeps it.
        assertNotNull(ExampleHost.notificationManager().getNotificationChannel("main"));
        NotificationChannels.setup(app, new JSONObject("{\"channels\":[{\"id\":\"news\",\"name\":\"News\"}]}"));
        assertEquals("News", ExampleHost.notificationManager().getNotificationChannel("news").getName());
        assertNotNull(ExampleHost.notificationManager().getNotificationChannel("main"));

        ExampleHost.game.pause();
        NotificationManager.showNotification("On news", "{\"channel\":\"news\"}");
        // An unknown channel falls back to "main", even when "origin" names a channel that exists.
        NotificationManager.showNotification("On nothing", "{\"channel\":\"nothing\",\"origin\":\"news\"}");
        assertEquals("news", channelOf("On news"));
        assertEquals("main", channelOf("On nothing"));

        // Before API 26 the settings activity mutes a channel.
        ListView rows = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get().getListView();
        // The first row controls "news": it starts checked, each click flips it, and
        // notificationDataForChannel then returns false while the channel is muted and true again
        // after the second click.
        assertTrue(rows.isItemChecked(0));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertFalse(NotificationChannels.notificationDataForChannel(app, "news", new Notification.Builder(app)));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(NotificationChannels.notificationDataForChannel(app, "news", new Notification.Builder(app)));
    }

    @Test
    public void scheduledNotificationIsPostedByItsAlarmWhileTheGameIsAway() throws Exception {
        assertEquals(at(1, 0, 0), scheduledFor("{\"when\":" + at(1, 0, 0) + ",\"notification_id\":\"n\"}"));
        // Two calls with the same notification_id end with one stored entry.
        NotificationManager.showNotification("Later", "{\"when\":" + at(1, 0, 0) + ",\"notification_id\":\"n\"}");
        assertEquals(1, new JSONArray(stored()).length());

        // While the game is active the alarm posts nothing and keeps the entry.
        Intent broadcast = shadowOf(ExampleHost.alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        new BackgroundReceiver().onReceive(app, broadcast);
        assertTrue(ExampleHost.notifications().isEmpty());
        assertEquals(1, new JSONArray(stored()).length());

        ExampleHost.game.pause();
        // Once the game is paused, the fired alarm posts the content as the notification text,
        // empties the store and leaves BackgroundReceiver disabled.
        ExampleHost.fireAlarms();
        assertEquals("Later", ExampleHost.notifications().get(0).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[]", stored());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void whenConditionMovesOrDropsTheTime() {
        // 23:30 is outside 9-21: moved to 09:00, which is earlier, so the next day.
        assertEquals(at(2, 9, 0), scheduledFor("{\"when\":" + at(1, 23, 30) + ",\"whenCondition\":{\"period\":\"9-21\"}}"));
        // 12:00 is outside 22-6, which wraps past midnight: moved to 22:00 the same day.
        assertEquals(at(1, 22, 0), scheduledFor("{\"when\":" + at(1, 12, 0) + ",\"whenCondition\":{\"period\":\"22-6\"}}"));
        // 03:00 is inside 22-6 and stays.
        assertEquals(at(1, 3, 0), scheduledFor("{\"when\":" + at(1, 3, 0) + ",\"whenCondition\":{\"period\":\"22-6\"}}"));
        // Past "expires" after the move: dropped.
        assertEquals(0, scheduledFor("{\"when\":" + at(1, 23, 30) + ",\"whenCondition\":{\"period\":\"9-21\",\"expires\":" + at(2, 0, 0) + "}}"));
        // A local wall-clock time in UTC+3 is three hours earlier in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        assertEquals(at(1, 6, 0), scheduledFor("{\"when\":" + at(1, 9, 0) + ",\"whenCondition\":{\"local\":true}}"));
        // In a zone with DST, January keeps standard time: 09:00 in New York is 14:00 UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        assertEquals(at(1, 14, 0), scheduledFor("{\"when\":" + at(1, 9, 0) + ",\"whenCondition\":{\"local\":true}}"));
        // A "when" in the past shows nothing at all.
        ExampleHost.game.pause();
        assertEquals(0, scheduledFor("{\"when\":1000}"));
        assertTrue(ExampleHost.notifications().isEmpty());
    }

    @Test
    public void rebootReschedulesOnlyFutureEntries() throws Exception {
        // Same shape as the stored entries: id, content, and extras holding "when"; the second
        // entry's when of 1000 ms is long past.
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("id", 1).put("content", "Future").put("extras", new JSONObject().put("when", at(1, 0, 0))))
                .put(new JSONObject().put("id", 2).put("content", "Past").put("extras", new JSONObject().put("when", 1000)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SCHEDULED, entries.toString()).commit();

        // After a reboot, only the future entry gets an alarm, set at its own "when", and the past
        // entry is removed from the store.
        ExampleHost.reboot();
        assertEquals(1, ExampleHost.alarms().getScheduledAlarms().size());
        assertEquals(at(1, 0, 0), ExampleHost.alarms().getScheduledAlarms().get(0).triggerAtTime);
        JSONArray restored = new JSONArray(stored());
        assertEquals(1, restored.length());
        assertEquals("Future", restored.getJSONObject(0).getString("content"));
    }

    @Test
    public void cancelFutureNotificationsDropsEveryAlarm() {
        scheduledFor("{\"when\":" + at(1, 0, 0) + ",\"notification_id\":\"a\"}");
        scheduledFor("{\"when\":" + at(1, 1, 0) + ",\"notification_id\":\"b\"}");
        // Pending entries keep BackgroundReceiver enabled, so the DISABLED check after the cancel
        // shows that cancelFutureNotifications switches it off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        NotificationManager.cancelFutureNotifications();
        assertTrue(ExampleHost.alarms().getScheduledAlarms().isEmpty());
        assertEquals("[]", stored());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void postedNotificationsAreClearedOnCallAndOnReturn() {
        ExampleHost.game.pause();
        // Null extras are accepted and give a plain notification.
        NotificationManager.showNotification("One", null);
        NotificationManager.clearAllNotifications();
        assertEquals(0, ExampleHost.notificationManager().getActiveNotifications().length);

        NotificationManager.showNotification("Two", null);
        assertFalse(ExampleHost.notifications().isEmpty());
        // Returning to the game also clears what was posted while it was away, without any call to
        // clearAllNotifications.
        ExampleHost.game.resume();
        assertTrue(ActivityLifecycleListener.isApplicationActive());
        assertEquals(0, ExampleHost.notificationManager().getActiveNotifications().length);
    }

    private int receiverState() {
        // The enabled state of the receiver component as PackageManager reports it, compared with
        // ENABLED and DISABLED by the tests.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BackgroundReceiver.class));
    }
}
