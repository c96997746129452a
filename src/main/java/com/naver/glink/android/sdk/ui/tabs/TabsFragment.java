package com.naver.glink.android.sdk.ui.tabs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.base.ViewInterceptHelper;

/**
 * The glink_contents container, a progress bar, the two tab buttons and the close button.
 */
public class TabsFragment extends Fragment {

    private static final String ARG_TAB = "com.naver.glink.ARG_TAB";

    private View progress;
    private View homeButton;
    private View profileButton;

    static TabsFragment newInstance(Tab.Type type) {
        TabsFragment fragment = new TabsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabsHelper.setTabsFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = view.findViewById(R.id.tabs_progress);
        homeButton = view.findViewById(R.id.tab_home);
        profileButton = view.findViewById(R.id.tab_profile);
        GlinkSdk.getTheme().applyTheme(homeButton);
        GlinkSdk.getTheme().applyTheme(profileButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabsHelper.selectTab(Tab.Type.HOME);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabsHelper.selectTab(Tab.Type.PROFILE);
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackStackHelper.popToRoot(getFragmentManager());
            }
        });
        View root = getActivity().findViewById(R.id.glink_root);
        if (root instanceof ViewGroup) {
            ViewInterceptHelper.registerInterceptViews((ViewGroup) root, (ViewGroup) view);
        }
        if (savedInstanceState == null) {
            TabsHelper.selectTab(Tab.Type.valueOf(getArguments().getString(ARG_TAB)));
        }
    }

    @Override
    public void onDestroy() {
        TabsHelper.clearTabsFragment(this);
        super.onDestroy();
    }

    void onTabSelected(Tab.Type type) {
        if (homeButton != null) {
            homeButton.setSelected(type == Tab.Type.HOME);
            profileButton.setSelected(type == Tab.Type.PROFILE);
        }
    }

    void setProgressVisible(boolean visible) {
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
