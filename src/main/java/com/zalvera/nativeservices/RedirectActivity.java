/*
 * Forwards the intent that started it to the package's launch activity and closes at once.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of notification and shortcut intents: opens the game's launch activity with the action,
 * data and extras it was started with, and finishes without showing anything.
 */
public class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the package has no launch activity, nothing is started and the activity only
        // finishes.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            Intent intent = getIntent();
            launchIntent.setAction(intent.getAction());
            launchIntent.setData(intent.getData());
            if (intent.getExtras() != null) {
                launchIntent.putExtras(intent.getExtras());
            }
            // Single top lets a launch activity already on top get this intent as a new intent
            // instead of a second copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }
        finish();
    }
}
