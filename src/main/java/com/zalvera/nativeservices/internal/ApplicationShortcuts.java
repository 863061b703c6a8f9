/*
 * Synchronizes the app's dynamic launcher shortcuts with a JSON "shortcuts" array on API 25+, and
 * does nothing on older versions or without a ShortcutManager. Each accepted entry becomes a
 * shortcut whose id comes from "id". Its labels and icon are resolved by resource name through
 * getStringByResourceName and getIconByResourceName, and its intent opens RedirectActivity with an
 * action derived from the id. Existing dynamic shortcuts missing from the new list are removed
 * before the new ones are added.
 */
package com.zalvera.nativeservices.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.RedirectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shortcuts are supported in Android API level 25 or higher.
 */

public class ApplicationShortcuts extends SettingsDataInitializer {
    private static final String TAG = ApplicationShortcuts.class.getSimpleName();

    public static void setup(@NonNull Context context, @NonNull JSONObject data) {
        JSONArray shortcuts = new JSONArray();
        // Without the key, or with a value that is not an array, the list is empty, so every
        // existing dynamic shortcut is removed.
        if (data.optJSONArray("shortcuts") != null) {
            shortcuts = data.optJSONArray("shortcuts");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {

                // Manifest shortcuts share the per-activity limit: with a limit of 5 and 2
                // manifest shortcuts, only 3 dynamic ones fit.
                int availableDynamicShortcutsCount = shortcutManager.getMaxShortcutCountPerActivity() - shortcutManager.getManifestShortcuts().size();

                List<String> registeredKeys = new ArrayList<>();
                List<ShortcutInfo> dynamicShortcuts = new ArrayList<>();
                // The bound counts array positions, so entries skipped below still use up a slot.
                // With 3 slots and a null second entry, only 2 shortcuts are built.
                for (int i = 0; i < Math.min(shortcuts.length(), availableDynamicShortcutsCount); i++) {
                    JSONObject shortcutInfo = shortcuts.optJSONObject(i);
                    if (shortcutInfo == null) {
                        continue;
                    }
                    String id = shortcutInfo.optString("id");
                    // optString gives an empty string for a missing id and "null" for a JSON null,
                    // so both are rejected.
                    if (TextUtils.isEmpty(id) || "null".equals(id)) {
                        Log.e(TAG, "Failed to register shortcut with empty id");
                        continue;
                    }
                    // Recorded before building, so the removal pass below keeps this id.
                    registeredKeys.add(id);
                    // "daily bonus" becomes com.zalvera.nativeservices.shortcuts.DAILYBONUS.
                    // Locale.US keeps the case mapping independent of device language. Ids that
                    // differ only in spaces or case share one action.
                    String action = "com.zalvera.nativeservices.shortcuts." + id.replace(" ", "").toUpperCase(Locale.US);
                    ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, id)
                            .setShortLabel(getStringByResourceName(context, shortcutInfo.optString("shortLabel")))
                            .setLongLabel(getStringByResourceName(context, shortcutInfo.optString("longLabel")))
                            .setIntent(new Intent(action, null, context, RedirectActivity.class));
                    Icon icon = getIconByResourceName(context, shortcutInfo.optString("icon"));
                    if (icon != null) {
                        shortcutBuilder.setIcon(icon);
                    }
                    dynamicShortcuts.add(shortcutBuilder.build());
                }
                // Removes stale ids one at a time; shortcuts whose ids are kept are updated in
                // place by addDynamicShortcuts.
                List<ShortcutInfo> existingDynamicShortcuts = shortcutManager.getDynamicShortcuts();
                for (ShortcutInfo shortcutInfo : existingDynamicShortcuts) {
                    if (!registeredKeys.contains(shortcutInfo.getId())) {
                        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutInfo.getId()));
                    }
                }
                shortcutManager.addDynamicShortcuts(dynamicShortcuts);
            }
        }
    }
}
