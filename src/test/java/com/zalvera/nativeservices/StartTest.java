/*
 * Robolectric tests of start-up wiring: the lifecycle tracking that decides whether a notification
 * is posted, configuration changes forwarded to Unity as messages, and dynamic shortcuts that
 * reopen the game through RedirectActivity. Each test calls ExampleHost.start first, and forwarded
 * messages are read from the static ExampleHost.messages list as "method message" strings.
 */
package com.zalvera.nativeservices;

import static com.zalvera.nativeservices.ExampleHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.ApplicationShortcuts;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void start() {
        ExampleHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void lifecycleOfTheGameIsFollowed() {
        // Right after start a start time is recorded and the game counts as active, so a
        // notification shown now is not posted.
        assertTrue(ActivityLifecycleListener.getApplicationStartTime() > 0);
        assertTrue(ActivityLifecycleListener.isApplicationActive());
        NotificationManager.showNotification("While playing", null);
        assertTrue(ExampleHost.notifications().isEmpty());

        ExampleHost.game.pause();
        assertFalse(ActivityLifecycleListener.isApplicationActive());
        NotificationManager.showNotification("While away", null);
        assertEquals(1, ExampleHost.notifications().size());
    }

    @Test
    public void keyboardChangeIsSentToUnity() throws Exception {
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.keyboard = Configuration.KEYBOARD_QWERTY;
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        ExampleHost.game.configurationChange(configuration);
        ExampleHost.idle();
        // Each message is stored as a method name, a space and the JSON payload, so the known
        // prefix is cut off before parsing.
        JSONObject message = new JSONObject(messages.get(0).substring("OnMessage OnConfigurationChanged ".length()));
        assertTrue(message.getBoolean("hasQwertyKeyboard"));
    }

    @Test
    public void shortcutsOpenTheGameThroughRedirectActivity() throws Exception {
        // The entry with an empty id is skipped; the other two become dynamic shortcuts.
        ApplicationShortcuts.setup(app, new JSONObject("{\"shortcuts\":["
                + "{\"id\":\"daily bonus\",\"shortLabel\":\"Bonus\",\"longLabel\":\"Daily bonus\"},"
                + "{\"id\":\"\",\"shortLabel\":\"Empty\",\"longLabel\":\"Empty id\"},"
                + "{\"id\":\"shop\",\"shortLabel\":\"Shop\",\"longLabel\":\"Open the shop\"}]}"));
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        Map<String, Intent> intents = new TreeMap<>();
        for (ShortcutInfo shortcut : shortcuts) {
            intents.put(shortcut.getId(), shortcut.getIntent());
        }
        // A TreeMap sorts the ids, so the order of getDynamicShortcuts does not affect this check.
        assertEquals("[daily bonus, shop]", intents.keySet().toString());
        // The action comes from the id with the space removed and the letters upper-cased: "daily
        // bonus" becomes DAILYBONUS after the shortcuts prefix.
        assertEquals("com.zalvera.nativeservices.shortcuts.DAILYBONUS", intents.get("daily bonus").getAction());
        assertEquals(RedirectActivity.class.getName(), intents.get("shop").getComponent().getClassName());

        ExampleHost.game.pause();
        // The activity is started from the application context, not from an activity, so Android
        // needs FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(new Intent(intents.get("shop")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ExampleHost.startActivities();
        // The launch intent is a flat key/value array, so index 1 holds the value of the action
        // key, as in the {"action", ACTION_MAIN} case in UtilsTest.
        assertEquals("com.zalvera.nativeservices.shortcuts.SHOP", Utils.getLaunchIntent()[1]);
    }
}
