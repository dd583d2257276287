/*
 * Relays plug-in messages to one process-wide listener, dropping them while none is set.
 */
package com.zalvera.nativeservices.core;

import com.zalvera.nativeservices.internal.UnityMessageListener;

public final class CoreUtils {

    /**
     * Volatile, so a listener set on one thread is seen by senders on others.
     */
    private static volatile UnityMessageListener mUnityMessageListener;

    private CoreUtils() {
        throw new UnsupportedOperationException("Only static usage");
    }

    // The game hands its listener over once it is ready to receive messages
    public static void setUnityMessageListener(UnityMessageListener listener) {
        mUnityMessageListener = listener;
    }

    public static void sendUnityMessage(String method, String message) {
        // Read once, so clearing it concurrently cannot cause a null call.
        UnityMessageListener listener = mUnityMessageListener;
        if (listener != null) {
            listener.OnMessage(method, message);
        }
    }
}
