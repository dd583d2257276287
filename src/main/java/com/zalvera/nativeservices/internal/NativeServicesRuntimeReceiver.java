/*
 * Classifies the active network connection and sends Unity an "OnNetworkChanged" message with a
 * short type id whenever the type differs from the last one seen. subscribe reports the current
 * state and then registers for connectivity-change broadcasts. unsubscribe unregisters, and a
 * per-instance flag makes repeated calls to either do nothing. The last known type is static, so a
 * newly created receiver does not resend a type that has not changed.
 */
package com.zalvera.nativeservices.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvera.nativeservices.core.CoreUtils;

public class NativeServicesRuntimeReceiver extends BroadcastReceiver {

    private static final String TAG = "RuntimeReceiver";
    /**
     * Same string as ConnectivityManager.CONNECTIVITY_ACTION; onReceive handles only this action.
     */
    private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Keeps register and unregister balanced; unregistering a receiver that is not registered
     * throws.
     */
    private boolean mIsRegistered;

    /**
     * Starts as UNKNOWN, so the first check sends a message unless the result is also UNKNOWN.
     */
    private static NetworkType mNetworkType = NetworkType.UNKNOWN;

    private enum NetworkType {
        UNKNOWN("unknown"),
        MOBILE_2G("2g"),
        MOBILE_3G("3g"),
        MOBILE_4G("4g"),
        WIFI("wifi"),
        ETHERNET("ethernet"),
        NONE("none");

        /**
         * These ids are the exact strings Unity receives and the public getter returns.
         */
        private final String id;

        NetworkType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static String getNetworkType() {
        return mNetworkType.getId();
    }

    public NativeServicesRuntimeReceiver() {
        mIsRegistered = false;
    }

    /**
     * The current state is checked before registering, so Unity has a value even if no broadcast
     * arrives. unsubscribe must later be given the same context this registers with.
     */
    public void subscribe(Context context) {
        if (mIsRegistered) {
            return;
        }

        // report the current state before listening for changes
        onNetworkStateChanged(context);

        context.registerReceiver(this, new IntentFilter(NETWORK_STATE_CHANGE_ACTION));
        mIsRegistered = true;
    }

    public void unsubscribe(Context context) {
        if (!mIsRegistered) {
            return;
        }

        context.unregisterReceiver(this);
        mIsRegistered = false;
    }

    @Override
    public void onReceive(Context context, @Nullable Intent intent) {
        // Null guards; a missing action is ignored rather than switched on.
        if (intent == null || context == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case NETWORK_STATE_CHANGE_ACTION:
                onNetworkStateChanged(context);
                break;
        }
    }

    private void onNetworkStateChanged(Context context) {
        NetworkType networkType = getNetworkType(context);

        // A message goes out only on change, e.g. WIFI to NONE, so repeated broadcasts with the
        // same type stay silent.
        if (networkType != mNetworkType) {
            mNetworkType = networkType;
            CoreUtils.sendUnityMessage("OnNetworkChanged", mNetworkType.getId());
        }
    }

    /**
     * Checks run in order: no connection, Wi-Fi, Ethernet, any other non-mobile type (UNKNOWN),
     * then the mobile subtype.
     */
    private NetworkType getNetworkType(@NonNull Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();

            // A network that is present but not connected, or not available, counts as NONE.
            if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable()) {
                return NetworkType.NONE;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            }

            if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.UNKNOWN;
            }

            // Mobile subtypes not listed below fall through the switch and end at the final
            // UNKNOWN. IWLAN is grouped with LTE as 4g.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EDGE://EDGE >= 2G
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NetworkType.MOBILE_2G;
                case TelephonyManager.NETWORK_TYPE_EHRPD://EHRPD ~ 2G -> 3G
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return NetworkType.MOBILE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return NetworkType.MOBILE_4G;
            }
        } catch (SecurityException exception) {
            // Without ACCESS_NETWORK_STATE the lookup throws SecurityException; the type is then
            // reported as UNKNOWN.
            Log.e(TAG, "Need permission ACCESS_NETWORK_STATE to be added in Manifest");
        }

        return NetworkType.UNKNOWN;
    }

}
