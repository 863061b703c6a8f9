/*
 * Tracks the app's launcher activity and keeps static display, safe-area, start-time and
 * active-state values that Utils.getSessionInfo and others read. Each non-empty lifecycle callback
 * first checks isLaunchActivity, so other activities are ignored. Creation registers this object
 * for configuration and layout callbacks and subscribes a NativeServicesRuntimeReceiver; resume
 * re-subscribes it and pause unsubscribes it. Resume, configuration changes and layout changes all
 * lead to onConfigurationChanged, which recomputes state and sends OnConfigurationChanged to Unity
 * only when multi-window mode, keyboard presence or the safe inset changed.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zalvera.nativeservices.Utils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycleListener implements
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks,
        View.OnLayoutChangeListener {
    private static final String TAG = "NativeLifecycleListener";
    /**
     * Wall-clock milliseconds at launcher creation; it stays 0 until then, which
     * getApplicationLifeTime treats as not started.
     */
    private static long mApplicationStartTime;
    private static boolean mApplicationActive;
    private static int mDisplayWidth;
    private static int mDisplayHeight;
    private static float mDisplayDensity;
    /**
     * Safe area as fractions of the decor view, where (0,0,1,1) means the whole view; compared
     * with equals to detect changes.
     */
    private static RectF mSafeInset;
    private NativeServicesRuntimeReceiver mRuntimeReceiver;
    /**
     * Last values sent to Unity; onConfigurationChanged compares against them to decide whether to
     * send again.
     */
    private boolean mIsInMultiWindowMode;
    private boolean mHasQwertyKeyboard;

    /**
     * Seeds the static display size and density from system metrics; onConfigurationChanged later
     * overwrites width and height with the decor view size.
     */
    public ActivityLifecycleListener() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;
        mDisplayDensity = displayMetrics.density;
        mSafeInset = new RectF(0, 0, 1, 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (isLaunchActivity(activity)) {
            mApplicationStartTime = System.currentTimeMillis();

            // Registered here and removed in onActivityDestroyed, so configuration changes reach
            // onConfigurationChanged only while the launcher activity lives.
            activity.registerComponentCallbacks(this);

            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                view.addOnLayoutChangeListener(this);
            }

            // Resume and pause use this receiver, so they rely on this creation step having run
            // first for the same launcher activity.
            mRuntimeReceiver = new NativeServicesRuntimeReceiver();
            mRuntimeReceiver.subscribe(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mIsInMultiWindowMode = activity.isInMultiWindowMode();
            }

            // Seeds the baseline so that the first onConfigurationChanged reports only a real
            // difference.
            Configuration config = activity.getResources().getConfiguration();
            mHasQwertyKeyboard = config.keyboard == Configuration.KEYBOARD_QWERTY
                    && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isLaunchActivity(activity)) {
            // On API 28+, lets the window extend into short-edge display cutouts, so content may
            // lie under a cutout and the safe inset computed in onConfigurationChanged reports how
            // far.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                if (attrs == null) {
                    attrs = new WindowManager.LayoutParams();
                }
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(attrs);
            }

            mRuntimeReceiver.subscribe(activity);

            final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancels all notifications this app posted once the launcher activity resumes.
                notificationManager.cancelAll();
            }
            mApplicationActive = true;
            // Forces a recompute on each resume, since the configuration may have changed while
            // paused; nothing is sent unless a tracked value differs.
            onConfigurationChanged(activity.getResources().getConfiguration());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isLaunchActivity(activity)) {
            mRuntimeReceiver.unsubscribe(activity);

            mApplicationActive = false;
            // Replaces the intent with the plain launch intent, so a later Utils.getLaunchIntent
            // no longer reports the action, data or extras that opened the app.
            activity.setIntent(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isLaunchActivity(activity)) {
            activity.unregisterComponentCallbacks(this);
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                view.removeOnLayoutChangeListener(this);
            }
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout changes, such as a window resize, go through the same change check.
        onConfigurationChanged(view.getResources().getConfiguration());
    }

    /**
     * Reads UnityPlayer.currentActivity rather than the activity behind the callback, and returns
     * early without one. Width and height are updated on every call, even when nothing is sent.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        boolean isInMultiWindowMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInMultiWindowMode = activity.isInMultiWindowMode();
        }
        boolean hasQwertyKeyboard = configuration.keyboard == Configuration.KEYBOARD_QWERTY
                && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

        View decorView = activity.getWindow().getDecorView();
        RectF safeInset = new RectF(0, 0, 1, 1);
        mDisplayWidth = decorView.getWidth();
        mDisplayHeight = decorView.getHeight();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null) {
                    // Fractions of the decor view. For a 1080x2340 view with an 80-pixel top inset
                    // and no others, the rect is (0, 0, 1, 1 - 80/2340 ≈ 0.966), giving width 1
                    // and height about 0.966.
                    safeInset = new RectF(
                            (float) displayCutout.getSafeInsetLeft() / decorView.getWidth(),
                            (float) displayCutout.getSafeInsetBottom() / decorView.getHeight(),
                            1 - (float) displayCutout.getSafeInsetRight() / decorView.getWidth(),
                            1 - (float) displayCutout.getSafeInsetTop() / decorView.getHeight()
                    );
                }
            }
        }

        // A size change alone sends nothing; it only shows up through the getters.
        if (isInMultiWindowMode != mIsInMultiWindowMode
                || hasQwertyKeyboard != mHasQwertyKeyboard
                || !safeInset.equals(mSafeInset)) {
            mIsInMultiWindowMode = isInMultiWindowMode;
            mHasQwertyKeyboard = hasQwertyKeyboard;
            mSafeInset = safeInset;

            try {
                JSONObject json = new JSONObject()
                        .put("inMultiWindowMode", mIsInMultiWindowMode)
                        .put("hasQwertyKeyboard", mHasQwertyKeyboard)
                        .put("displayMetrics", new JSONObject()
                                .put("width", mDisplayWidth)
                                .put("height", mDisplayHeight)
                                .put("density", mDisplayDensity)
                                .put("safeInset", new JSONObject()
                                        .put("left", mSafeInset.left)
                                        .put("top", mSafeInset.top)
                                        .put("width", mSafeInset.width())
                                        .put("height", mSafeInset.height())));
                Utils.sendUnityMessage("OnConfigurationChanged", json.toString());
            } catch (JSONException e) {
                Log.w(TAG, "Failed to serialize configuration", e);
            }
        }
    }

    public static long getApplicationStartTime() {
        return mApplicationStartTime;
    }

    /**
     * Milliseconds since launcher creation: started at 1000 and now 6000 gives 5000. Returns 0
     * before creation.
     */
    public static long getApplicationLifeTime() {
        return mApplicationStartTime > 0
                ? System.currentTimeMillis() - mApplicationStartTime : 0;
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    public static float getDisplayDensity() {
        return mDisplayDensity;
    }

    public static boolean isApplicationActive() {
        return mApplicationActive;
    }

    public static RectF getSafeInset() {
        return mSafeInset;
    }

    /**
     * Matches by class name against the component of the package's launch intent. An app without a
     * launch intent never matches, so every callback does nothing.
     */
    private boolean isLaunchActivity(Activity activity) {
        Intent launchIntent = activity
                .getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        return launchIntent != null
                && launchIntent.getComponent() != null
                && activity.getClass().getName().equals(launchIntent.getComponent().getClassName());
    }
}
