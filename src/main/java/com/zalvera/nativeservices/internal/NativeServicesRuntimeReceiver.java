/*
 * Keeps the current network type in a static field shared by all instances, updated on every
 * connectivity broadcast this receiver gets while registered. Each instance tracks whether it is
 * registered, which keeps its subscribe and unsubscribe calls balanced.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows connectivity broadcasts while subscribed on the launch activity, and keeps the type of
 * the active connected network: its type name ("WIFI", "MOBILE", ...) or "NONE".
 */
public class NativeServicesRuntimeReceiver extends BroadcastReceiver {
    private static String mNetworkType = "NONE";
    private boolean mSubscribed;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // A network that exists but is not connected also gives "NONE". The intent is never read,
        // so a null one is fine.
        mNetworkType = networkInfo != null && networkInfo.isConnected() ? networkInfo.getTypeName() : "NONE";
    }

    /**
     * A second subscription in a row is ignored. The state is read at once, as the sticky
     * broadcast would give it.
     */
    public void subscribe(Activity activity) {
        if (mSubscribed) {
            return;
        }
        mSubscribed = true;
        // registerReceiver returns the last sticky broadcast or null. onReceive ignores it either
        // way and queries ConnectivityManager instead.
        onReceive(activity, activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    public void unsubscribe(Activity activity) {
        // Unregistering only when registered avoids the exception unregisterReceiver throws for a
        // receiver it does not know.
        if (mSubscribed) {
            mSubscribed = false;
            activity.unregisterReceiver(this);
        }
    }

    public static String getNetworkType() {
        return mNetworkType;
    }
}
