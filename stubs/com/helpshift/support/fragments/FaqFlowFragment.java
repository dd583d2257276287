// Stand-in for the Helpshift SDK's FaqFlowFragment, whose child fragments show the FAQs.
package com.helpshift.support.fragments;

import androidx.fragment.app.Fragment;

public class FaqFlowFragment extends Fragment {
}
