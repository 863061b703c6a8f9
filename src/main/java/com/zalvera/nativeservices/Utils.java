/*
 * Static bridge between the Unity player and Android. It forwards string messages to a registered
 * UnityMessageListener or queues them, gathers launch-intent and device/session data for the game,
 * and starts system screens, email and pointer changes against UnityPlayer.currentActivity.
 * Message delivery depends on call order: sendUnityMessage calls made before
 * registerUnityMessageListener wait in a shared queue, and registration creates the delivery
 * Handler and posts a drain of that queue. Most UI work is posted with runOnUiThread, so those
 * methods return before it happens. Session data reads static state kept by
 * ActivityLifecycleListener and NativeServicesRuntimeReceiver.
 */
package com.zalvera.nativeservices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.PointerIcon;
import android.view.View;
import android.widget.Toast;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.zalvera.nativeservices.internal.UnityMessageListener;
import com.unity3d.player.UnityPlayer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Replaced on each registerUnityMessageListener call and read on the handler thread when a
     * posted message runs, so a null here sends messages back into the queue.
     */
    private static UnityMessageListener unityMessageListener;
    /**
     * Created on the thread of the first registerUnityMessageListener call and null until then;
     * while it is null, every message goes straight to the queue.
     */
    private static Handler unityMainThreadHandler;
    /**
     * Holds messages that arrived with no handler or no listener; it is a concurrent queue because
     * offers come from any caller while polls run on the handler thread.
     */
    private static Queue<Pair<String, String>> unityMessageQueue = new ConcurrentLinkedQueue<>();

    private Utils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Synchronized with registerUnityMessageListener, so the handler check and the post here see
     * one consistent handler. Messages queued before registration are delivered first:
     * registration posts the drain, and later sends post after it on the same handler, which runs
     * posts in order. Only this direct path turns a null message into an empty string; queued
     * pairs keep their null.
     */
    public static synchronized void sendUnityMessage(final @NonNull String method, final String message) {
        if (unityMainThreadHandler != null) {
            unityMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (unityMessageListener != null) {
                        unityMessageListener.OnMessage(method, message != null ? message : "");
                    } else {
                        unityMessageQueue.offer(new Pair<>(method, message));
                    }
                }
            });
        } else {
            unityMessageQueue.offer(new Pair<>(method, message));
        }
    }

    /**
     * The format uses MessageFormat placeholders, so logE("Failed {0}", "load") sends "Failed
     * load" to Unity as an OnError message rather than to logcat.
     */
    public static void logE(String format, Object... args) {
        sendUnityMessage("OnError", MessageFormat.format(format, args));
    }

    /**
     * Precondition: UnityPlayer.currentActivity must be set, because this method has no null
     * check, unlike the others.
     */
    public static void showToast(String message) {
        UnityPlayer.currentActivity.runOnUiThread(() ->
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Flattens the current activity's intent into alternating key/value entries for Unity. An
     * intent with an action and one extra id=7 yields ["action", <action>, "id", 7]. Returns null
     * without an activity or intent, and an empty array when the intent carries nothing. Extra
     * values keep their Bundle types.
     */
    public static Object[] getLaunchIntent() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }

        final Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }

        final List<Object> objects = new ArrayList<>();
        if (!TextUtils.isEmpty(intent.getAction())) {
            objects.add("action");
            objects.add(intent.getAction());
        }

        final Uri data = intent.getData();
        if (data != null) {
            objects.add("launchUri");
            objects.add(data.toString());
        }

        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Extras with an empty key or a null value are dropped, so keys and values stay
            // paired.
            for (String key : bundle.keySet()) {
                final Object param = bundle.get(key);
                if (TextUtils.isEmpty(key) || param == null) {
                    continue;
                }

                objects.add(key);
                objects.add(param);
            }
        }
        return objects.toArray();
    }

    /**
     * Returns a JSON string of device, timing, network, display and memory details, or null when
     * there is no activity. A JSONException stops filling and is logged, but the fields added
     * before it are still returned.
     */
    @SuppressLint("HardwareIds")
    public static String getSessionInfo() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }

        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            jsonObject.put("osVersion", Build.VERSION.RELEASE);
            // The network operator key is present only when the telephony service exists.
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                jsonObject.put("networkOperator", telephonyManager.getNetworkOperatorName());
            }

            // Reads the static inset kept by ActivityLifecycleListener; its constructor sets the
            // full-view fraction rect (0,0,1,1), which reports width 1 and height 1 until a change
            // is seen.
            RectF safeInset = ActivityLifecycleListener.getSafeInset();

            // Density is truncated to int here, so a density of 2.75 is reported as 2.
            jsonObject.put("startTime", ActivityLifecycleListener.getApplicationStartTime())
                    .put("lifeTime", ActivityLifecycleListener.getApplicationLifeTime())
                    .put("networkType", NativeServicesRuntimeReceiver.getNetworkType())
                    .put("libVersion", "3.0.6")
                    .put("displayMetrics", new JSONObject()
                            .put("width", ActivityLifecycleListener.getDisplayWidth())
                            .put("height", ActivityLifecycleListener.getDisplayHeight())
                            .put("density", (int) ActivityLifecycleListener.getDisplayDensity())
                            .put("safeInset", new JSONObject()
                                    .put("left", safeInset.left)
                                    .put("top", safeInset.top)
                                    .put("width", safeInset.width())
                                    .put("height", safeInset.height())));
            // isInMultiWindowMode exists only from API 24, so older devices report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                jsonObject.put("inMultiWindowMode", activity.isInMultiWindowMode());
            } else {
                jsonObject.put("inMultiWindowMode", false);
            }

            Configuration config = activity.getResources().getConfiguration();
            // True only for a QWERTY keyboard whose keyboard is reported as not hidden.
            jsonObject.put("hasQwertyKeyboard", config.keyboard == Configuration.KEYBOARD_QWERTY
                    && config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);

            // Pointer capture exists only from API 26; older devices, or a missing content view,
            // report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.findViewById(android.R.id.content) != null) {
                jsonObject.put("pointerCaptured", activity.findViewById(android.R.id.content).hasPointerCapture());
            } else {
                jsonObject.put("pointerCaptured", false);
            }

            // The memory figures come from ActivityManager.MemoryInfo and are added only when that
            // service is available.
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                jsonObject.put("totalMemory", memoryInfo.totalMem);
                jsonObject.put("availableMemory", memoryInfo.availMem);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json serialization error on getting session info", e);
        }
        return jsonObject.toString();
    }

    /**
     * Resolves a fully qualified name through the class loader of Utils; a missing class is logged
     * and yields null instead of throwing.
     */
    public static Class getJavaClass(String className) {
        try {
            return Utils.class.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to load class '" + className + "'. Not found", e);
            return null;
        }
    }

    /**
     * On API 26+ opens the system notification settings for this package; older versions start
     * NotificationSettingsActivity. Does nothing without an activity.
     */
    public static void showNotificationSettings() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(new Intent(activity, NotificationSettingsActivity.class));
                }
            }
        });
    }

    /**
     * Sets or replaces the listener. Creates the Handler on the calling thread if none exists;
     * that thread needs a Looper, as new Handler() requires. Then posts a drain of every queued
     * message to that thread. Passing null leaves messages queued until a later non-null
     * registration.
     */
    public static synchronized void registerUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
        if (unityMainThreadHandler == null) {
            unityMainThreadHandler = new Handler();
        }
        unityMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (unityMessageListener != null) {
                    Pair<String, String> message;
                    // Drains in queue order; a message that was queued as null is delivered as
                    // null here.
                    while ((message = unityMessageQueue.poll()) != null) {
                        unityMessageListener.OnMessage(message.first, message.second);
                    }
                }
            }
        });
    }

    /**
     * Converts a flat JSON object into a Bundle, keeping only string, boolean and numeric values;
     * nested objects, arrays and JSON null are skipped. Null or empty input returns null.
     * Unparsable input is logged and returns an empty Bundle, because parsing fails before any key
     * is copied.
     */
    public static Bundle jsonToBundle(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        final Bundle bundle = new Bundle();
        try {
            final JSONObject json = new JSONObject(data);
            for (final Iterator<String> itKeys = json.keys(); itKeys.hasNext(); ) {
                final String key = itKeys.next();
                final Object object = json.opt(key);
                if (object instanceof String) {
                    bundle.putString(key, (String) object);
                } else if (object instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) object);
                } else if (object instanceof Long) {
                    bundle.putLong(key, (Long) object);
                } else if (object instanceof Integer) {
                    bundle.putInt(key, (Integer) object);
                } else if (object instanceof Double) {
                    // Non-finite doubles and floats are stored as 0.
                    bundle.putDouble(key, (((Double) object).isInfinite() || ((Double) object).isNaN() ? 0 : (Double) object));
                } else if (object instanceof Float) {
                    bundle.putFloat(key, (((Float) object).isInfinite() || ((Float) object).isNaN() ? 0 : (Float) object));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json deserialization error on converting to bundle", e);
        }
        return bundle;
    }

    /**
     * Returns true once the request is posted to the UI thread, not when capture takes effect;
     * returns false below API 26 or without an activity. Capture is requested on, or released
     * from, the content view.
     */
    public static boolean setPointerCapture(boolean isCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                return false;
            }

            activity.runOnUiThread(new Runnable() {
                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void run() {
                    View view = activity.findViewById(android.R.id.content);
                    if (view != null) {
                        if (isCapture) {
                            view.requestPointerCapture();
                        } else {
                            view.releasePointerCapture();
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Same contract as setPointerCapture, but from API 24. A negative icon hides the pointer; any
     * other value is passed to PointerIcon.getSystemIcon as a system pointer type.
     */
    public static boolean setPointerIcon(final int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                return false;
            }

            activity.runOnUiThread(new Runnable() {
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public void run() {
                    View view = activity.findViewById(android.R.id.content);
                    if (view != null) {
                        if (icon < 0) {
                            // A blank 1x1 bitmap hides the pointer
                            view.setPointerIcon(PointerIcon.create(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0, 0));
                        } else {
                            view.setPointerIcon(PointerIcon.getSystemIcon(activity, icon));
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Builds a mailto intent with subject and body and shows it through a chooser titled with the
     * platform's untitled string. Without an activity it returns silently. When no app can handle
     * the intent, the failure is reported to Unity through logE instead of being thrown.
     */
    public static void sendEMail(String email, String subject, String body) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        Uri data = Uri.parse("mailto:" + email);
        intent.setData(data);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(android.R.string.untitled)));
                } catch (ActivityNotFoundException e) {
                    Utils.logE("No email clients installed");
                }
            }
        });
    }

    /**
     * Reads a long from the default shared preferences under a package-prefixed key; returns 0
     * when there is no activity or the key was never written.
     */
    public static long getNotificationShowTime() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return 0;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getLong("com.zalvera.nativeservices.notification_show_time", 0);
    }

    // Throws a test exception on the UI thread
    public static void crash() {
        // Without an activity nothing is thrown.
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test exception");
            }
        });
    }
}
