/*
 * Drives the plug-in under Robolectric the way a Unity game would. start builds a package manager
 * with a launcher activity and the Firebase registrar, starts the init provider, registers a
 * listener that records every Unity message in the shared messages list, and launches the game
 * activity. Commands are JSON arrays. run handles device events such as alarms, pushes, reboots,
 * links and taps itself, and sends any other name to a public static method by reflection. After
 * each command, runCommands starts the activities that were asked for, lets background work
 * finish, prints the recorded messages and clears them.
 */
package com.zalvera.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.firebase.dynamiclinks.internal.FirebaseDynamicLinkRegistrar;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.internal.NativeServicesInitProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example host: runs the plug-in as a game does, Android's part under Robolectric and Unity's
 * part through the public static methods and a registered UnityMessageListener. It runs the
 * commands file given as -Dcommands (see README.md); the tests share its setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** Every Unity message that arrived, as "OnMessage method message". */
    static final List<String> messages = new ArrayList<>();
    /**
     * The game activity of the latest start(); tests and commands pause it, resume it and hand it
     * new intents.
     */
    static ActivityController<UnityPlayerActivity> game;

    /**
     * Android's part: the launcher activity, the init provider and Firebase, then the game
     * created, started and resumed. Unity's part: the registered listener.
     */
    static void start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(app, UnityPlayerActivity.class);
        // As in a Unity game's manifest, the activity handles keyboard changes itself.
        ActivityInfo activityInfo = packageManager.addActivityIfNotPresent(launcher);
        activityInfo.configChanges = ActivityInfo.CONFIG_KEYBOARD | ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        packageManager.addOrUpdateActivity(activityInfo);
        // The MAIN/LAUNCHER filter is what makes getLaunchIntentForPackage resolve to the game,
        // both below and in RedirectActivity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // The checked exception this call declares is rethrown unchecked, so start needs no
            // throws clause.
            packageManager.addIntentFilterForActivity(launcher, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A real build's merged manifest lists the dynamic-links registrar this way.
        ServiceInfo discovery = packageManager.addServiceIfNotPresent(new ComponentName(app, ComponentDiscoveryService.class));
        discovery.metaData = new Bundle();
        discovery.metaData.putString("com.google.firebase.components:" + FirebaseDynamicLinkRegistrar.class.getName(),
                "com.google.firebase.components.ComponentRegistrar");
        packageManager.addOrUpdateService(discovery);
        // Removes apps left by earlier start calls, since initializing a second default app in the
        // same process fails.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("example").setProjectId("example").build());

        // The device is on Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");

        // The provider's onCreate runs here, after the network is set, so the plug-in starts with
        // the Wi-Fi state already in place.
        Robolectric.setupContentProvider(NativeServicesInitProvider.class);
        // Anything recorded during provider start-up is dropped. From here on, messages holds only
        // what the game start and later steps produce.
        messages.clear();
        Utils.registerUnityMessageListener((method, message) -> messages.add("OnMessage " + method + " " + message));
        // setup creates, starts, post-creates, resumes and shows the activity with the package's
        // launch intent.
        game = Robolectric.buildActivity(UnityPlayerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
    }

    /** The device's active network, connected, of that type and type name; null name for none. */
    static void setNetwork(int type, String typeName) {
        NetworkInfo network = null;
        // A null name leaves network null, so the active network is cleared and a receiver then
        // reports "NONE".
        if (typeName != null) {
            network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // The shadow leaves the type name out, which a device's NetworkInfo has.
            ReflectionHelpers.setField(network, "mTypeName", typeName);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The broadcast lets a registered receiver read the new state; otherwise the state would
        // only be read at the next subscribe.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Lets the main looper and background work (Firebase's tasks) run until idle. */
    static void idle() {
        // Ten rounds of running the main looper's due tasks, each followed by a 20 ms sleep, give
        // background threads about 200 ms to post results back to the main thread. Work slower
        // than that is not waited for.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts each activity that has been asked for: RedirectActivity, then the game with its new intent. */
    static void startActivities() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes each intent as it returns it. Creating RedirectActivity
        // starts the game's intent, which this same loop picks up next, so a tap goes through both
        // activities in one call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An intent without a component, such as an implicit one, gets an empty target and is
            // only printed.
            String target = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (target.equals(RedirectActivity.class.getName())) {
                Robolectric.buildActivity(RedirectActivity.class, intent).create();
            } else if (target.equals(UnityPlayerActivity.class.getName())) {
                // The game is reused: it gets the intent through onNewIntent and is resumed, not
                // created again.
                game.newIntent(intent).resume();
            } else {
                System.out.println("started " + intent);
            }
        }
    }

    static List<StatusBarNotification> notifications() {
        List<StatusBarNotification> posted = new ArrayList<>();
        // Only notifications still active are listed, in the order NotificationManager gives them,
        // and "tap" indexes into this list. Each one must have a group, since its group name is
        // read.
        for (StatusBarNotification notification : notificationManager().getActiveNotifications()) {
            // The group summary is posted under the hash of the group name.
            if (notification.getId() != notification.getNotification().getGroup().hashCode()) {
                posted.add(notification);
            }
        }
        return posted;
    }

    static android.app.NotificationManager notificationManager() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    static void fireAlarms() {
        // The list is copied first, since firing an alarm can schedule or cancel alarms and so
        // change the shadow's list while it is being iterated.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            alarms().fireAlarm(alarm);
        }
        idle();
    }

    static void cancelAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            // Cancelling by the alarm's PendingIntent removes it from the scheduled list, hence
            // the copy.
            alarmManager().cancel(alarm.operation);
        }
    }

    static void reboot() {
        // A reboot drops all alarms, so they are cancelled before BOOT_COMPLETED is sent. Anything
        // scheduled afterwards comes from receivers reacting to that broadcast.
        cancelAlarms();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** A push as FCM delivers it: the object's keys become the message's bundle. */
    static void push(JSONObject keys) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every value becomes a string, as in a real data message: nested objects become JSON
            // text and 1 becomes "1".
            bundle.putString(key, keys.get(key).toString());
        }
        // setupService creates the service and runs its onCreate, then the message is delivered
        // directly.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    /** The game gets an intent carrying the link as Google Play services hands it over. */
    static void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only the link is set; the other fields of the link data are null or zero.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link, 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        // newIntent delivers the intent to the running game's onNewIntent without restarting it.
        game.newIntent(intent);
    }

    /** Calls the public static method of that name and argument count, converting each argument. */
    static Object call(String name, JSONArray command) throws Exception {
        // name is "Class.method" within com.zalvera.nativeservices. Without a dot, substring
        // throws, and runCommands prints the error.
        int dot = name.indexOf('.');
        Class<?> type = Class.forName("com.zalvera.nativeservices." + name.substring(0, dot));
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            // The first public static method with that name and one parameter per argument after
            // the name is used; overloads with the same count are not told apart.
            if (!method.getName().equals(name.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
                    || parameters.length != command.length() - 1) {
                continue;
            }
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = command.get(i + 1);
                // JSON null becomes null for any parameter type, which makes invoke throw when the
                // parameter is primitive.
                if (arg == JSONObject.NULL) {
                    args[i] = null;
                } else if (parameters[i] == int.class) {
                    // Any JSON number fits an int or long parameter; a fraction such as 2.7 is cut
                    // to 2.
                    args[i] = ((Number) arg).intValue();
                } else if (parameters[i] == long.class) {
                    args[i] = ((Number) arg).longValue();
                } else if (parameters[i] == boolean.class) {
                    // A boolean is passed as the Boolean object org.json parsed.
                    args[i] = arg;
                } else if (parameters[i] == Object[].class) {
                    // Array elements stay as JSON values: strings, numbers, booleans, JSONObject,
                    // JSONArray or JSONObject.NULL.
                    Object[] elements = new Object[((JSONArray) arg).length()];
                    for (int j = 0; j < elements.length; j++) {
                        elements[j] = ((JSONArray) arg).get(j);
                    }
                    args[i] = elements;
                } else {
                    // Anything else is passed as its text, so {"a":1} arrives as the string
                    // {"a":1} and 5 as "5".
                    args[i] = arg.toString();
                }
            }
            // invoke wraps any exception the method throws in InvocationTargetException, and
            // runCommands prints its cause.
            return method.invoke(null, args);
        }
        // Reached when no method matched the name, static modifier and argument count.
        throw new NoSuchMethodException(name + " with " + (command.length() - 1) + " arguments");
    }

    static void run(JSONArray command) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = command.getString(0);
        // Device and host events are handled here; every other name is treated as a static method
        // call.
        switch (name) {
            case "pause": game.pause(); break;
            case "resume": game.resume(); break;
            case "alarms": fireAlarms(); break;
            case "boot": reboot(); break;
            case "push": push(command.getJSONObject(1)); break;
            // Delivered at once, without idle, as runCommands idles after every command anyway.
            case "push-deleted": Robolectric.setupService(MessagingService.class).onDeletedMessages(); break;
            case "notifications":
                for (StatusBarNotification posted : notifications()) {
                    Notification notification = posted.getNotification();
                    List<CharSequence> actions = new ArrayList<>();
                    for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                        actions.add(notification.actions[i].title);
                    }
                    System.out.println("notification " + posted.getId() + " channel=" + notification.getChannelId()
                            + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + " group=" + notification.getGroup() + " actions=" + actions);
                }
                break;
            // command[1] is an index into notifications(), not a notification id. Sending the
            // content intent only records an activity start, which startActivities then runs.
            case "tap": notifications().get(command.getInt(1)).getNotification().contentIntent.send(); break;
            case "shortcuts":
            case "shortcut":
                for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
                    if (name.equals("shortcuts")) {
                        System.out.println("shortcut " + shortcut.getId() + " " + shortcut.getShortLabel() + " / "
                                + shortcut.getLongLabel() + " " + shortcut.getIntent().getAction());
                    } else if (shortcut.getId().equals(command.getString(1))) {
                        // The shortcut's intent is copied before the flag is added. NEW_TASK is
                        // needed to start an activity from the application context.
                        app.startActivity(new Intent(shortcut.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                break;
            case "link": openLink(command.getString(1)); break;
            default:
                Object result = call(name, command);
                // An array result prints one element per line; null or void results print nothing.
                if (result instanceof Object[]) {
                    for (Object element : (Object[]) result) {
                        System.out.println(element);
                    }
                } else if (result != null) {
                    System.out.println(result);
                }
        }
    }

    @Test
    public void runCommands() throws Exception {
        start();
        // Without -Dcommands, the example file in src/test is run.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "src/test/example-commands.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(new JSONArray(line));
            } catch (Exception e) {
                // Exceptions from reflection carry the method's own exception as their cause. The
                // line is reported and the next command still runs.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
            // After each command, pending activity starts run first, then background work, so the
            // Unity messages they cause are printed with this command.
            startActivities();
            idle();
            for (String message : messages) {
                System.out.println(message);
            }
            messages.clear();
        }
    }
}
