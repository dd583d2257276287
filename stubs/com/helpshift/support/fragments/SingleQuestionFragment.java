// Stand-in for the Helpshift SDK's SingleQuestionFragment: shows the FAQ whose id its arguments hold.
package com.helpshift.support.fragments;

import androidx.fragment.app.Fragment;

public class SingleQuestionFragment extends Fragment {

    public static final String ARGUMENT_QUESTION_ID = "questionPublishId";

    public String getQuestionId() {
        return getArguments() == null ? null : getArguments().getString(ARGUMENT_QUESTION_ID);
    }
}
