/*
 * Passes Firebase instance ID tokens to the Unity side whenever the token is refreshed, and
 * exposes static helpers for reading the current token and the GCM sender ID from the default
 * Firebase app.
 */
package com.zalvera.nativeservices;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zalvera.nativeservices.core.CoreUtils;

public final class InstanceIDService extends FirebaseInstanceIdService {
    private final static String TAG = "InstanceIDService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        CoreUtils.sendUnityMessage(Constants.UNITY_MESSAGE_ON_GCM_REGISTERED, getToken());
    }

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Returns an empty string instead of null when no default FirebaseApp is available, so callers
     * always get a string.
     */
    public static String getSenderId() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            return "";
        } else {
            return app.getOptions().getGcmSenderId();
        }
    }

}
