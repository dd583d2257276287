// Stand-in for the Helpshift SDK's ParentActivity: the support screen, which shows a SupportFragment.
package com.helpshift.support.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.helpshift.support.fragments.SupportFragment;

public class ParentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SupportFragment()).commitNow();
    }
}
