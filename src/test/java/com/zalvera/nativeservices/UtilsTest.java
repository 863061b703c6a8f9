/*
 * Robolectric tests of the Utils calls Unity uses: message delivery to a registered listener, the
 * launch intent left by a tapped notification, session info, pointer control, e-mail, toast,
 * notification settings and JSON and class helpers. ExampleHost.start prepares the host before
 * each test, and ExampleHost.messages collects delivered messages as "method message" strings.
 */
package com.zalvera.nativeservices;

import static com.zalvera.nativeservices.ExampleHost.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.PointerIcon;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Application app;

    @Before
    public void start() {
        ExampleHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void messagesWaitForAListenerAndArriveInOrder() {
        // With no listener, messages and the error log are held back rather than dropped;
        // registering a listener later delivers them in the order they were sent.
        Utils.registerUnityMessageListener(null);
        Utils.sendUnityMessage("OnFirst", "1");
        Utils.sendUnityMessage("OnSecond", null);
        // The argument fills the {0} slot, so "Missing {0}" with "id" arrives at Unity as OnError
        // with "Missing id".
        Utils.logE("Missing {0}", "id");
        ExampleHost.idle();
        assertTrue(messages.isEmpty());

        Utils.registerUnityMessageListener((method, message) -> messages.add(method + " " + message));
        ExampleHost.idle();
        // "OnSecond null" comes from the lambda joining a null message, so the listener was called
        // with null as the message.
        assertEquals(Arrays.asList("OnFirst 1", "OnSecond null", "OnError Missing id"), messages);
    }

    @Test
    public void tappedNotificationOpensTheGameWithItsData() throws Exception {
        ExampleHost.game.pause();
        NotificationManager.showNotification("Hi", "{\"title\":\"T\"}");
        // Sending the content intent stands for the user's tap, and startActivities then runs the
        // activity it started.
        ExampleHost.notifications().get(0).getNotification().contentIntent.send();
        ExampleHost.startActivities();

        List<Object> launch = Arrays.asList(Utils.getLaunchIntent());
        // The action carries a suffix after LAUNCH_FROM_NOTIFICATION., and the extras JSON follows
        // the localNotificationData key in the flat array.
        assertTrue(launch.get(1).toString().startsWith("com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION."));
        assertEquals("{\"title\":\"T\"}", launch.get(launch.indexOf("localNotificationData") + 1));

        // Once the game goes to the background, only the plain launcher intent is left.
        ExampleHost.game.pause();
        assertArrayEquals(new Object[]{"action", Intent.ACTION_MAIN}, Utils.getLaunchIntent());
    }

    @Test
    public void sessionInfoFollowsTheNetwork() throws Exception {
        // With setNetwork(0, null) the session info reports NONE; once a network named WIFI is
        // set, that name is reported.
        ExampleHost.setNetwork(0, null);
        ExampleHost.idle();
        JSONObject info = new JSONObject(Utils.getSessionInfo());
        assertEquals("NONE", info.getString("networkType"));
        // Session info also carries the start time and the display's safe-area insets, with zero
        // on the left here.
        assertTrue(info.getLong("startTime") > 0);
        assertEquals(0, info.getJSONObject("displayMetrics").getJSONObject("safeInset").getInt("left"));

        ExampleHost.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        ExampleHost.idle();
        assertEquals("WIFI", new JSONObject(Utils.getSessionInfo()).getString("networkType"));
    }

    @Test
    public void pointerIconIsSetOnTheContentView() {
        // Both calls report success by returning true.
        assertTrue(Utils.setPointerCapture(true));
        assertTrue(Utils.setPointerIcon(PointerIcon.TYPE_HAND));
        assertEquals(PointerIcon.getSystemIcon(app, PointerIcon.TYPE_HAND),
                ExampleHost.game.get().findViewById(android.R.id.content).getPointerIcon());
    }

    @Test
    public void eMailOpensAChooserOrReportsNoMailApp() {
        Utils.sendEMail("a@example.com", "Subject", "Body");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@example.com", mail.getDataString());
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // and sendEMail then reports the missing mail app to Unity as an OnError message.
        shadowOf(app).checkActivities(true);
        Utils.sendEMail("a@example.com", "Subject", "Body");
        ExampleHost.idle();
        assertEquals(Arrays.asList("OnMessage OnError No email clients installed"), messages);
    }

    @Test
    public void toastAndNotificationSettingsAreShown() {
        Utils.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        Utils.showNotificationSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void jsonToBundleClassLookupAndCrash() {
        // Strings, booleans, ints, a long too large for an int, and doubles map to the matching
        // Bundle types; the object, array and null values are left out, so 5 of the 8 keys remain.
        Bundle bundle = Utils.jsonToBundle("{\"s\":\"x\",\"b\":true,\"i\":1,\"l\":12345678901,\"d\":1.5,\"o\":{},\"a\":[],\"n\":null}");
        assertEquals("x", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(1, bundle.getInt("i"));
        assertEquals(12345678901L, bundle.getLong("l"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertEquals(5, bundle.size());
        // Empty input gives null, while unparsable input gives an empty Bundle.
        assertNull(Utils.jsonToBundle(""));
        assertTrue(Utils.jsonToBundle("{broken").isEmpty());

        assertEquals(Utils.class, Utils.getJavaClass("com.zalvera.nativeservices.Utils"));
        // An unknown class name gives null rather than an exception.
        assertNull(Utils.getJavaClass("com.zalvera.nativeservices.Missing"));

        try {
            // fail() runs only if crash() returns instead of throwing.
            Utils.crash();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Test exception", e.getMessage());
        }
    }
}
