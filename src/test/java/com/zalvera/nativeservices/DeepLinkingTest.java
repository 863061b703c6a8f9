/*
 * Checks that a dynamic link reaches Unity as an OnDynamicLink message with the link in JSON. Also
 * checks that an intent without link data yields a message with a null link and an error.
 */
package com.zalvera.nativeservices;

import static com.zalvera.nativeservices.ExampleHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingTest {

    @Before
    public void start() {
        ExampleHost.start();
    }

    @Test
    public void dynamicLinkIsReported() {
        ExampleHost.openLink("https://example.com/level/3");
        DeepLinking.getDeepLink();
        ExampleHost.idle();
        // org.json escapes each slash, so the link appears in the message as
        // https:\/\/example.com\/level\/3.
        assertEquals("OnMessage OnDynamicLink {\"link\":\"https:\\/\\/example.com\\/level\\/3\"}", messages.get(0));
    }

    @Test
    public void failureIsReportedWithNullLink() throws Exception {
        ExampleHost.game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
        DeepLinking.getDeepLink();
        // Idles up to 50 rounds until the first message arrives, since the failing lookup may take
        // longer than one idle().
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            ExampleHost.idle();
        }
        JSONObject message = new JSONObject(messages.get(0).substring("OnMessage OnDynamicLink ".length()));
        assertTrue(message.isNull("link"));
        assertTrue(message.has("error"));
    }
}
