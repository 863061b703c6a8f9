/*
 * Reads the pending Firebase Dynamic Link from the current Unity activity's intent and reports it
 * to Unity as an "OnDynamicLink" message. The lookup starts on the activity's UI thread, and its
 * result arrives through the success or failure listener. Success with a link sends {"link": url}.
 * Success without one sends nothing. Failure sends a null link together with the error message.
 * With no current activity, getDeepLink returns and nothing is sent.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinking {
    /**
     * Log lines from this class appear under the "Utils" tag, because the tag is taken from Utils,
     * not DeepLinking.
     */
    private static final String TAG = Utils.class.getSimpleName();

    public static void getDeepLink() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The link is resolved from whatever intent the activity currently holds.
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(activity.getIntent())
                        .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                // A null result or a result without a link leaves deepLink null,
                                // so Unity gets no message in that case.
                                Uri deepLink = null;
                                if (pendingDynamicLinkData != null) {
                                    deepLink = pendingDynamicLinkData.getLink();
                                }
                                if (deepLink != null) {
                                    try {
                                        Utils.sendUnityMessage("OnDynamicLink", new JSONObject()
                                                .put("link", deepLink.toString())
                                                .toString());
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Json deserialization error on get deeplink", e);
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                try {
                                    // The link key is kept with an explicit JSON null so the
                                    // receiver can tell failure from success. If the exception
                                    // message is null, Android's put removes the "error" key and
                                    // Unity gets only {"link":null}.
                                    Utils.sendUnityMessage("OnDynamicLink", new JSONObject()
                                            .put("link", JSONObject.NULL)
                                            .put("error", e.getMessage())
                                            .toString());
                                } catch (JSONException e1) {
                                    Log.e(TAG, "Json deserialization error on get deeplink with error", e);
                                }
                            }
                        });
            }
        });
    }
}
