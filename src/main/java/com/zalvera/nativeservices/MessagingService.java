/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to Unity through CoreUtils. Each
 * incoming message becomes one JSON object that is sent to Unity, then flattened and, if it has an
 * alert, shown as a notification on the main thread. Tokens are cached in default shared
 * preferences, and every new token passes through prepareNewToken.
 */
package com.zalvera.nativeservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingService extends FirebaseMessagingService {
	
	private static final String PREFERENCES_FCM_SHARED_KEY = "com.zalvera.nativeservices.messaging.token";
	private static final String TAG = "InternMessagingService";
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (remoteMessage == null)
			return;

		Map<String, String> rawData = remoteMessage.getData();

		// The from, message_type, collapse_key and sound fields are added first, so a data entry
		// with the same key replaces them.
		JSONObject data = new JSONObject();

		try {
			if (!TextUtils.isEmpty(remoteMessage.getFrom()))
				data.put("from", remoteMessage.getFrom());

			if (!TextUtils.isEmpty(remoteMessage.getMessageType()))
				data.put("message_type", remoteMessage.getMessageType());

			if (!TextUtils.isEmpty(remoteMessage.getCollapseKey()))
				data.put("collapse_key", remoteMessage.getCollapseKey());

			RemoteMessage.Notification notification = remoteMessage.getNotification();
			if (notification != null) {
				if (!TextUtils.isEmpty(notification.getSound()))
					data.put("sound", notification.getSound());
			}

			for (String key : rawData.keySet()) {
				String value = rawData.get(key);
				try {
					// Values framed as JSON are parsed: "[1,2]" becomes an array and {"a":1}
					// becomes an object. A value like "{bad}" fails to parse, and the catch stores
					// the raw string instead.
					if (!value.isEmpty() && (value.charAt(0) == '{') && (value.charAt(value.length() - 1) == '}'))
						data.put(key, new JSONObject(value));
					else if (!value.isEmpty() && (value.charAt(0) == '[') && (value.charAt(value.length() - 1) == ']'))
						data.put(key, new JSONArray(value));
					else
						data.put(key, value);
				} catch (JSONException e2) {
					data.put(key, rawData.get(key));
				}
			}
		} catch (JSONException e) {
			// Any other JSON error drops the whole message before anything reaches Unity.
			return;
		}

		// OnMessage callback
		CoreUtils.sendUnityMessage(Constants.UNITY_MESSAGE_ON_GCM_MESSAGE, data.toString());

		// Unity has already received the data at this point. The keys of an aps object are lifted
		// to the top level, replacing equal keys, so an alert inside aps is found below.
		if (data.has("aps")) {
			JSONObject aps = data.optJSONObject("aps");

			if (aps != null) {
				data.remove("aps");
				for (Iterator<String> iterator = aps.keys(); iterator.hasNext();) {
					final String key = iterator.next();
					try {
						data.put(key, aps.opt(key));
					} catch (JSONException e) {
						// pass
					}
				}
			}
		}

		Object alertObject = data.opt("alert");
		
		if (alertObject == null)
			return;

		String alert = null;
		// A JSON alert is localized by translateAlert. An alert of any other type leaves alert
		// null, and no notification is shown.
		if (alertObject instanceof JSONObject)
			alert = translateAlert((JSONObject) alertObject, this);
		else if (alertObject instanceof String)
			alert = (String) alertObject;

		if (alert != null && !TextUtils.isEmpty(alert)) {
			final String finalAlert = alert;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					NotificationManager.showNotification(
							MessagingService.this,
							finalAlert,
							data,
							false);
				}
			});
		}
	}
	
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		CoreUtils.sendUnityMessage(Constants.UNITY_MESSAGE_ON_DELETE_MESSAGES, null);
	}
	
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		prepareNewToken(getBaseContext(), token);
	}
	
	/**
	 * Returns the cached token, or null when there is no Unity activity. When nothing is cached,
	 * it returns the synchronous getToken value and also starts an instance id request, whose
	 * token is cached and reported through prepareNewToken.
	 */
	public static String getToken() {
		final Context currentActivity = UnityPlayer.currentActivity;
		if (currentActivity == null)
			return null;
		
		String token = PreferenceManager.getDefaultSharedPreferences(currentActivity.getApplicationContext())
						   .getString(PREFERENCES_FCM_SHARED_KEY, null);
		
		if (token == null) {
			token = FirebaseInstanceId.getInstance().getToken();

			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							prepareNewToken(UnityPlayer.currentActivity, instanceIdResult.getToken());
						}
					});
		}
		
		return token;
	}
	
	public static String getSenderId() {
		return FirebaseApp.getInstance().getOptions().getGcmSenderId();
	}
	
	/**
	 * Example: a loc-key naming the string resource "You have %1$s lives" with loc-args ["5"]
	 * gives "You have 5 lives". If no resource has that name, the key itself is used as the format
	 * string. A null or missing loc-key gives null, and a key not starting with a letter is
	 * returned unchanged. A formatting exception is logged and the unformatted key is returned.
	 */
	private String translateAlert(JSONObject alert, Context context) {
		if (alert.isNull("loc-key"))
			return null;

		String locKey = alert.optString("loc-key");

		if (TextUtils.isEmpty(locKey) || !Character.isLetter(locKey.charAt(0)))
			return locKey;

		int id = context.getResources().getIdentifier(locKey, "string", context.getPackageName());

		if (!alert.has("loc-args"))
			return id != 0 ? context.getString(id) : locKey;

		JSONArray jsonArgs = alert.optJSONArray("loc-args");
		if (jsonArgs == null || jsonArgs.length() <= 0)
			return id != 0 ? context.getString(id) : locKey;

		int size = jsonArgs.length();
		Object[] objectArgs = new Object[size];
		for (int i = 0; i < size; i++)
			objectArgs[i] = jsonArgs.opt(i);

		try {
			if (id != 0) {
				locKey = context.getString(id, objectArgs);
			} else {
				locKey = String.format(locKey, objectArgs);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to format string " + locKey, e);
		}

		return locKey;
	}
	
	/**
	 * Skips a null context or an empty token. Otherwise it stores and reports the token only when
	 * it differs from the cached one, so repeated calls with the same token notify Unity once.
	 */
	private static void prepareNewToken(Context context, String token) {
		if (context == null || TextUtils.isEmpty(token))
			return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String lastToken = preferences.getString(PREFERENCES_FCM_SHARED_KEY, null);

		if (token.equals(lastToken))
			return;

		preferences.edit().putString(PREFERENCES_FCM_SHARED_KEY, token).apply();
		CoreUtils.sendUnityMessage(Constants.UNITY_MESSAGE_ON_GCM_REGISTERED, token);
	}
}
