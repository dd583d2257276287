/*
 * Hooks into the app's activity lifecycle to track the Helpshift ParentActivity. Once that
 * activity's content view has run its posted task, it re-registers a metadata callback on every
 * back stack change of the SupportFragment's child fragments. The callback builds Metadata from
 * JSON stored in shared preferences, plus the category tags of the FAQ shown in a
 * SingleQuestionFragment, found by walking from SupportFragment to FaqFlowFragment to
 * SingleQuestionFragment. The tracked activity is the only shared state: it is set on creation,
 * cleared on destruction, and lookups yield nothing while it is null.
 */
package com.helpshift.patch;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.helpshift.support.Faq;
import com.helpshift.support.HSApiData;
import com.helpshift.support.Metadata;
import com.helpshift.support.MetadataCallable;
import com.helpshift.support.Support;
import com.helpshift.support.activities.ParentActivity;
import com.helpshift.support.fragments.FaqFlowFragment;
import com.helpshift.support.fragments.SingleQuestionFragment;
import com.helpshift.support.fragments.SupportFragment;
import com.helpshift.util.HSJSONUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "unused"})
public class HelpshiftApi implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "HelpshiftApi";

	// Each helper copies this into a local before use, so the null check and the later calls see
	// the same activity.
	private ParentActivity helpshiftActivity;

	// Registers a new instance on each call, so calling this twice delivers every lifecycle event
	// to two instances.
	static void initialize(Activity activity) {
		activity.getApplication().registerActivityLifecycleCallbacks(new HelpshiftApi());
	}

	private HelpshiftApi() {
		Log.d(TAG, "HelpshiftApi initialized");
	}

	@Override
	public void onActivityCreated(final Activity activity, Bundle bundle) {
		if (activity instanceof ParentActivity) {
			helpshiftActivity = (ParentActivity) activity;

			View contentView = helpshiftActivity.findViewById(android.R.id.content);
			if (contentView != null) {
				// Posting makes the fragment lookup run after onActivityCreated has returned; if
				// no SupportFragment is found even then, no listener is added.
				contentView.post(new Runnable() {
					@Override
					public void run() {
						SupportFragment fragment = getSupportFragment();
						if (fragment == null) {
							Log.e(TAG, "Failed to find SupportFragment on open");
							return;
						}

						fragment.getChildFragmentManager()
								.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
							@Override
							public void onBackStackChanged() {
								// The callback holds no data; each call() recomputes the metadata
								// from the current screen and storage.
								Support.setMetadataCallback(new MetadataCallable() {
									@Override
									public Metadata call() {
										return getSupportMetadata();
									}
								});
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// An unrelated activity being destroyed leaves the tracked reference in place.
		if (activity == helpshiftActivity) {
			helpshiftActivity = null;
		}
	}

	private Metadata getSupportMetadata() {
		Map metadata = new HashMap();
		Set metaTags = new HashSet();

		ParentActivity activity = helpshiftActivity;
		if (activity != null) {
			SharedPreferences sp = HelpshiftUtils.getSharedPreferences(activity);
			try {
				// The defaults "{}" and "[]" turn missing preferences into an empty map and no
				// tags. If the first parse fails, the map stays empty; if only the tag parse
				// fails, the parsed map is kept.
				metadata = HSJSONUtils.toMap(new JSONObject(sp.getString(HelpshiftUtils.PREFERENCES_METADATA_KEY, "{}")));
				metaTags.addAll(HSJSONUtils.jsonToStringArrayList(sp.getString(HelpshiftUtils.PREFERENCES_METATAGS_KEY, "[]")));
			} catch (JSONException e) {
				Log.e(TAG, "Json parsing error on get metadata from storage");
			}

			SupportFragment supportFragment = getSupportFragment();
			if (supportFragment != null) {
				FaqFlowFragment faqFlowFragment =
						findFragmentInManager(FaqFlowFragment.class, supportFragment.getChildFragmentManager());
				if (faqFlowFragment != null) {
					SingleQuestionFragment singleQuestionFragment =
							findFragmentInManager(SingleQuestionFragment.class, faqFlowFragment.getChildFragmentManager());
					if (singleQuestionFragment != null) {
						// Adds the category tags of the first FAQ whose id matches the open
						// question; the set drops tags already taken from preferences.
						List<?> faqs = new HSApiData(helpshiftActivity).getAllFaqs(null);
						for (Object item : faqs) {
							if (item instanceof Faq) {
								Faq faq = (Faq) item;
								if (faq.getId().equals(singleQuestionFragment.getQuestionId())) {
									metaTags.addAll(faq.getCategoryTags());
									break;
								}
							}
						}
					} else {
						Log.e(TAG, "Failed to find SingleQuestionFragment");
					}
				} else {
					Log.e(TAG, "Failed to find FaqFlowFragment");
				}
			} else {
				Log.e(TAG, "Failed to find SupportFragment");
			}
		} else {
			Log.e(TAG, "Failed to get FAQ tags: activity not found");
		}
		// A Metadata is returned even when every lookup fails, carrying whatever was stored or
		// nothing.
		return new Metadata(metadata, (String[]) metaTags.toArray(new String[0]));
	}

	private SupportFragment getSupportFragment() {
		ParentActivity activity = helpshiftActivity;
		if (activity != null) {
			List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
			if (fragments != null) {
				// Walking from the end picks the last SupportFragment in the list when several are
				// present.
				for (int i = fragments.size() - 1; i >= 0; --i) {
					Fragment fragment = fragments.get(i);
					if (fragment != null && fragment instanceof SupportFragment) {
						return (SupportFragment) fragment;
					}
				}
			}
		}
		return null;
	}

	// Probes the first ten fragment indices of the manager through getFragment.
	private <T extends Fragment> T findFragmentInManager(Class<T> cls, FragmentManager fragmentManager) {
		if (fragmentManager == null) {
			return null;
		}
		// getFragment resolves the index stored under "idx"; an exception for an unused index is
		// swallowed and the next index is tried, so the lowest-index match of cls wins.
		for (int i = 0; i < 10; ++i) {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("idx", i);
				Fragment fragment = fragmentManager.getFragment(bundle, "idx");
				if (fragment != null && cls.isInstance(fragment)) {
					return cls.cast(fragment);
				}
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	// These callbacks are required by the interface and do nothing.
	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}
}
