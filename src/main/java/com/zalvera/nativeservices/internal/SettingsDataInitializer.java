/*
 * Shared helpers that turn a resource name from the settings data into a string or an icon of the
 * app's own package. They look the name up by type with getIdentifier, which returns 0 when no
 * such resource exists.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Base of the parts that are set up from the settings data. Names in that data are resource names
 * of this package, or plain text where no such resource exists.
 */
public abstract class SettingsDataInitializer {

    /**
     * The string resource of that name, or the name itself when there is none, as
     * NotificationManager does for titles.
     */
    protected static String getStringByResourceName(@NonNull Context context, String name) {
        // A null or empty name is returned unchanged and no lookup is made.
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : name;
    }

    /**
     * An Icon of the drawable of that name, or null when there is none.
     */
    @Nullable
    protected static Icon getIconByResourceName(@NonNull Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // Unlike strings, icons have no text fallback; a name with no drawable gives null.
        return resId != 0 ? Icon.createWithResource(context, resId) : null;
    }
}
