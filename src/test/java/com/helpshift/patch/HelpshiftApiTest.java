/*
 * Robolectric tests of HelpshiftUtils. It stores conversation metadata and tags in shared
 * preferences and hands them to Helpshift through Support's static metadata callback. The first
 * test launches the game, opens Helpshift's real activity and fragments, and checks the callback's
 * result. That result combines the stored tags with the tags of the FAQ question open on screen.
 * The second test checks the preference strings written for JSON and array input, and for text
 * that is not valid JSON.
 */
package com.helpshift.patch;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.helpshift.support.Faq;
import com.helpshift.support.HSApiData;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.helpshift.support.activities.ParentActivity;
import com.helpshift.support.fragments.FaqFlowFragment;
import com.helpshift.support.fragments.SingleQuestionFragment;
import com.helpshift.support.fragments.SupportFragment;
import com.zalvera.nativeservices.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final App app = new App();

    @Before
    public void setUp() {
        // The callback is static state in Support, so each test starts with none set.
        Support.setMetadataCallback(null);
    }

    /**
     * Arrays.sort sorts the returned array in place, so the string compared does not depend on tag
     * order.
     */
    private static String tags(Metadata metadata) {
        String[] tags = metadata.getTags();
        Arrays.sort(tags);
        return Arrays.toString(tags);
    }

    @Test
    public void metadataCallbackCarriesStoredMetadataAndTheOpenQuestionsTags() {
        // Metadata arrives as JSON text and tags as a comma-separated string, and both are stored
        // before initialization.
        HelpshiftUtils.setMetadataForConversation(context, "{\"level\":5}", "vip,android");
        // Question q1 has the tag billing, and q2 has bugs and crash; only q2 is opened later, so
        // billing must never appear.
        HSApiData.storeFaqs(Arrays.asList(new Faq("q1", Collections.singletonList("billing")),
                new Faq("q2", Arrays.asList("bugs", "crash"))));
        HelpshiftUtils.initialize(app.launchGame());
        // Drains the main looper so that work queued during initialization has run before the
        // activity opens.
        App.idle();

        ParentActivity helpshift = Robolectric.buildActivity(ParentActivity.class).setup().get();
        App.idle();
        // Opening ParentActivity alone leaves the callback unset; the test expects it only after
        // the FAQ flow fragment is added below.
        assertNull(Support.getMetadataCallback());
        SupportFragment support = (SupportFragment) helpshift.getSupportFragmentManager().findFragmentById(android.R.id.content);
        FaqFlowFragment faqFlow = new FaqFlowFragment();
        // Added to the support fragment's child manager and the back stack, then idled, so the
        // fragment is attached before the callback is read.
        support.getChildFragmentManager().beginTransaction().add(faqFlow, "faqs").addToBackStack(null).commit();
        App.idle();

        // With the FAQ list showing, the callback yields the stored level 5 and the tags vip and
        // android, with no question tags.
        Metadata metadata = Support.getMetadataCallback().call();
        assertEquals(5, metadata.getData().get("level"));
        assertEquals("[android, vip]", tags(metadata));

        SingleQuestionFragment question = new SingleQuestionFragment();
        Bundle args = new Bundle();
        args.putString(SingleQuestionFragment.ARGUMENT_QUESTION_ID, "q2");
        question.setArguments(args);
        FragmentManager faqManager = faqFlow.getChildFragmentManager();
        // commitNow attaches the question synchronously inside the FAQ flow's child manager, so
        // the check can follow without idling.
        faqManager.beginTransaction().add(question, "question").commitNow();

        // With question q2 open, its tags bugs and crash join the stored ones.
        assertEquals("[android, bugs, crash, vip]", tags(Support.getMetadataCallback().call()));
    }

    @Test
    public void metadataIsStoredFromJsonAndTagLists() throws Exception {
        // A JSONObject and a String array are stored as their JSON text forms.
        HelpshiftUtils.setMetadataForConversation(context, new JSONObject().put("coins", 10), new String[]{"a"});
        assertEquals("{\"coins\":10}", HelpshiftUtils.getSharedPreferences(context).getString(HelpshiftUtils.PREFERENCES_METADATA_KEY, null));
        assertEquals("[\"a\"]", HelpshiftUtils.getSharedPreferences(context).getString(HelpshiftUtils.PREFERENCES_METATAGS_KEY, null));

        // Invalid JSON is stored as an empty object, while the comma string is split into two
        // tags.
        HelpshiftUtils.setMetadataForConversation(context, "{broken", "x,y");
        assertEquals("{}", HelpshiftUtils.getSharedPreferences(context).getString(HelpshiftUtils.PREFERENCES_METADATA_KEY, null));
        assertEquals("[\"x\",\"y\"]", HelpshiftUtils.getSharedPreferences(context).getString(HelpshiftUtils.PREFERENCES_METATAGS_KEY, null));
    }
}
