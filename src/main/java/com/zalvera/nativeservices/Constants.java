/*
 * Holds the shared string keys, action names, message names and numeric settings for scheduled
 * notifications, notification display, launch intents, Unity callbacks and the analytics session
 * timeout.
 */
package com.zalvera.nativeservices;

public final class Constants {
    public static final String PREFERENCES_SCHEDULED_NOTIFICATIONS_NAME = "com.zalvera.nativeservices.scheduled_notifications";
    public static final String PREFERENCES_NOTIFICATION_SHOW_TIME = "com.zalvera.nativeservices.notification_show_time";
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000, which fits in int before widening to
     * long.
     */
    public static final long ANALYTICS_SESSION_TIMEOUT_DURATION = 10 * 60 * 1000;

    public static final String NOTIFICATION_RESOURCE_TITLE = "notificationTitle";
    /**
     * Manifest metadata key that Firebase Messaging reads for the default notification icon.
     */
    public static final String NOTIFICATION_ICON_METADATA_KEY = "com.google.firebase.messaging.default_notification_icon";
    /**
     * The start hour of 23 is later than the end hour of 10, so this window wraps past midnight.
     */
    public static final int NOTIFICATION_NIGHT_TIME_START = 23;
    public static final int NOTIFICATION_NIGHT_TIME_END = 10;
    public static final String NOTIFICATION_DEFAULT_GROUP = "default";
    public static final String NOTIFICATION_DEFAULT_CHANNEL = "main";
    public static final int NOTIFICATION_DEFAULT_ID = 1;

    public static final String ACTION_LAUNCH_FROM_NOTIFICATION = "com.zalvera.nativeservices.LAUNCH_FROM_NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_DATA = "notificationData";
    public static final String EXTRA_LOCAL_NOTIFICATION_DATA = "localNotificationData";

    public static final String UNITY_MESSAGE_ON_GCM_REGISTERED = "OnRegistered";
    public static final String UNITY_MESSAGE_ON_GCM_MESSAGE = "OnMessage";
    public static final String UNITY_MESSAGE_ON_ERROR = "OnError";
    public static final String UNITY_MESSAGE_ON_DELETE_MESSAGES = "OnDeleteMessages";

    public static final String ASSETS_DATA_NAME = "native_data";
}
