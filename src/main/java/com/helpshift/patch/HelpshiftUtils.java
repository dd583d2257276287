/*
 * Runs a deferred startup poll and stores conversation metadata. initialize keeps checking, on the
 * activity's content view, whether a class can be loaded, then hands the activity to HelpshiftApi.
 * The setters turn metadata and tags into JSON strings and write them to one private preferences
 * file.
 */
package com.helpshift.patch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "unchecked"})
public class HelpshiftUtils {
	private static final String TAG = "HelpshiftUtils";

	static final String PREFERENCES_METADATA_KEY = "HelpshiftConversationMetadata";
	static final String PREFERENCES_METATAGS_KEY = "HelpshiftConversationMetaTags";

	private static final String PREFERENCES_NAME = "com.zalvera.helpshift.PREFERENCES";
	private static final int INITIALIZE_PERIOD = 2000;
	// Retry budget in milliseconds, shared by every initialize call and never restored; 90000 /
	// 2000 allows at most 45 attempts in total.
	private static int initializeWaitTime = 90000;

	private HelpshiftUtils() {
		throw new UnsupportedOperationException("Only static usage");
	}

	public static void initialize(final Activity activity) {
		activity.findViewById(android.R.id.content).post(new Runnable() {
			@Override
			public void run() {
				try {
					// forName throws when the class is absent, so reaching the log means the
					// lookup succeeded.
					if (Class.forName("com.helpshift.CoreApi") != null) {
						Log.d(TAG, "Helpshift dex loaded. Initializing");
						HelpshiftApi.initialize(activity);
						return;
					}
				} catch (ClassNotFoundException e) {
					Log.d(TAG, "Helpshift dex not loaded yet, still waiting");
				}
				// Reached only after a failed lookup; once the budget drops to zero the loop stops
				// without initializing.
				initializeWaitTime -= INITIALIZE_PERIOD;
				if (initializeWaitTime > 0) {
					activity.findViewById(android.R.id.content).postDelayed(this, INITIALIZE_PERIOD);
				}
			}
		});
	}

	public static void setMetadataForConversation(Context context, JSONObject metadata, String[] metaTags) {
		String metadataStr = metadata.toString();
		String metaTagsStr = new JSONArray(Arrays.asList(metaTags)).toString();
		// Both keys go into a single edit, and apply commits it asynchronously.
		getSharedPreferences(context).edit()
				.putString(PREFERENCES_METADATA_KEY, metadataStr)
				.putString(PREFERENCES_METATAGS_KEY, metaTagsStr)
				.apply();
	}

	// Null, empty or unparseable metadata gives an empty object. Tags are split on commas without
	// trimming, so "a, b" yields "a" and " b".
	public static void setMetadataForConversation(Context context, String metadataStr, String metaTagsStr) {
		JSONObject metadata = new JSONObject();
		try {
			if (!TextUtils.isEmpty(metadataStr)) {
				metadata = new JSONObject(metadataStr);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Can't deserialize metadata");
		}
		String[] metaTags = TextUtils.isEmpty(metaTagsStr) ? new String[0] : metaTagsStr.split(",");

		setMetadataForConversation(context, metadata, metaTags);
	}

	static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
