// Stand-in for the Helpshift SDK's SupportFragment, whose child fragments are the support flows.
package com.helpshift.support.fragments;

import androidx.fragment.app.Fragment;

public class SupportFragment extends Fragment {
}
