/*
 * Builds the HOME tab's view, which is a frame that a CafeInfoView fills completely, so all of the
 * tab's content and behavior come from that view.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.profile.CafeInfoView;

/**
 * The HOME tab: the cafe's info with its login button.
 */
public class HomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        // MATCH_PARENT on both axes lets the info view take the whole tab area, whatever size the
        // container gives.
        layout.addView(new CafeInfoView(getActivity()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }
}
