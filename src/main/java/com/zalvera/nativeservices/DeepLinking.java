/*
 * Reads the Firebase dynamic link from the current Unity activity's intent and reports it to Unity
 * as JSON under the OnDynamicLink message. On success the payload is {"link": <uri>}; on failure
 * it is {"link": null, "error": <message>}.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinking {
	private static final String TAG = Utils.class.getSimpleName();
	
	private static final String DEEP_LINKING_MESSAGE = "OnDynamicLink";
	
	public static void getDeepLink() {
		final Activity activity = UnityPlayer.currentActivity;
		// With no current Unity activity, nothing is requested and no message is ever sent.
		if (activity == null)
			return;
		
		// The Firebase lookup is started from the activity's UI thread, and its result arrives
		// later through one of the two listeners.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
						.addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
							@Override
							public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
								final Uri deepLink = pendingDynamicLinkData == null ? null
										: pendingDynamicLinkData.getLink();
								// When there is no pending link data, or it carries no link, Unity
								// receives no message at all, unlike on the failure path.
								if (deepLink == null)
									return;
								
								try {
									CoreUtils.sendUnityMessage(DEEP_LINKING_MESSAGE,
											new JSONObject()
													.put("link", deepLink.toString())
													.toString());
								} catch (JSONException e) {
									Log.e(TAG, "Json deserialization error on get deeplink", e);
								}
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								try {
									CoreUtils.sendUnityMessage(DEEP_LINKING_MESSAGE,
											new JSONObject()
													.put("link", JSONObject.NULL)
													.put("error", e.getMessage())
													.toString());
								} catch (JSONException e1) {
									Log.e(TAG, "Json deserialization error on get deeplink with error", e1);
								}
							}
						});
			}
		});
	}
}
