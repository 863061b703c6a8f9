/*
 * Delivers pushes to MessagingService with the game paused and checks both sides. Unity gets the
 * message with its keys' values kept, JSON text parsed and the gcm.n.sound2 value under "sound". A
 * notification is shown from the alert. An aps alert with a loc-key is formatted with its
 * loc-args, while an alert that is not text gives Unity the message but shows nothing.
 */
package com.zalvera.nativeservices;

import static com.zalvera.nativeservices.ExampleHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Before
    public void start() {
        ExampleHost.start();
        // Each test starts with the game paused, so pushes arrive while it is in the background.
        ExampleHost.game.pause();
    }

    @Test
    public void pushGoesToUnityAndShowsItsAlert() throws Exception {
        ExampleHost.push(new JSONObject()
                .put("from", "123").put("collapse_key", "c").put("gcm.n.e", "1").put("gcm.n.sound2", "ding")
                .put("score", "{\"a\":1}").put("list", "[1,2]").put("plain", "{not json}")
                .put("aps", "{\"alert\":{\"loc-key\":\"%s won %s\",\"loc-args\":[\"Ann\",\"gold\"]},\"badge\":2}"));

        // Strips the listener's prefix and the method name OnMessage, leaving the JSON message.
        JSONObject message = new JSONObject(messages.get(0).substring("OnMessage OnMessage ".length()));
        assertEquals("123", message.getString("from"));
        assertEquals("c", message.getString("collapse_key"));
        assertEquals("ding", message.getString("sound"));
        assertEquals(1, message.getJSONObject("score").getInt("a"));
        assertEquals(2, message.getJSONArray("list").length());
        // Text that looks like JSON but does not parse stays a plain string.
        assertEquals("{not json}", message.getString("plain"));
        assertTrue(message.getJSONObject("aps").has("alert"));

        Notification notification = ExampleHost.notifications().get(0).getNotification();
        // The loc-key "%s won %s" with loc-args ["Ann","gold"] fills the placeholders in order.
        assertEquals("Ann won gold", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification carries the message with aps flattened.
        JSONObject data = new JSONObject(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationData"));
        assertFalse(data.has("aps"));
        // badge, which was inside aps, is now a top-level key.
        assertEquals(2, data.getInt("badge"));
    }

    @Test
    public void alertThatIsNoTextShowsNothing() throws Exception {
        ExampleHost.push(new JSONObject().put("aps", "{\"alert\":7}"));
        ExampleHost.push(new JSONObject().put("aps", "{\"alert\":{\"title\":\"no loc-key\"}}"));
        // Both pushes still reach Unity: the one with a numeric alert and the one whose alert has
        // no loc-key.
        assertEquals(2, messages.size());
        assertTrue(ExampleHost.notifications().isEmpty());

        ExampleHost.push(new JSONObject().put("alert", "Plain alert"));
        // A top-level alert string is shown as the notification text.
        assertEquals("Plain alert", ExampleHost.notifications().get(0).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deletedMessagesAreReported() {
        Robolectric.setupService(MessagingService.class).onDeletedMessages();
        ExampleHost.idle();
        // The message text is empty, which leaves a trailing space after the method name.
        assertEquals(Arrays.asList("OnMessage OnDeleteMessages "), messages);
    }
}
