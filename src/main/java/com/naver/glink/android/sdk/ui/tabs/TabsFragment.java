/*
 * Hosts the tab bar around the tab content. It registers itself with TabsHelper for its lifetime,
 * and its buttons call TabsHelper.selectTab, which swaps the content and calls back onTabSelected
 * to mark the chosen button. The close button pops the back stack to its root entry. A seek bar
 * sets the body's opacity and, below its maximum, switches ViewInterceptHelper to see-through mode
 * on the glink_root ancestor. The argument's tab is selected only on a fresh creation, so a
 * restore does not replace the content again.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.base.ViewInterceptHelper;

/**
 * The glink_contents container, a progress bar, the two tab buttons and the close button.
 */
public class TabsFragment extends Fragment {

    private static final String ARG_TAB = "com.naver.glink.ARG_TAB";
    /**
     * Lowest opacity of the body, in percent. Seek bar values 0 to 20 all give alpha 0.2, so the
     * body never vanishes.
     */
    private static final int MIN_ALPHA_PERCENT = 20;

    private View progress;
    private View homeButton;
    private View profileButton;

    /**
     * Stores the starting tab as its enum name, which onViewCreated turns back into a type with
     * Tab.Type.valueOf.
     */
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
        // Registered this early so that TabsHelper.selectTab, called from onViewCreated, finds
        // this fragment; onDestroy clears it.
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
        // glink_root holds the tabs in both modes (in dialog mode it is not in the activity's views)
        View parent = view;
        // Walks up the parents until it reaches the view with id glink_root. If no ancestor has
        // that id, parent ends as null and no intercept views are registered.
        while (parent != null && parent.getId() != R.id.glink_root) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        final View root = parent;
        if (root instanceof ViewGroup) {
            // Skipped when root is null or not a ViewGroup; the seek bar listener then passes that
            // same root on to setInterceptable.
            ViewInterceptHelper.registerInterceptViews((ViewGroup) root, (ViewGroup) view);
        }
        final View body = view.findViewById(R.id.tabs_body);
        ((SeekBar) view.findViewById(R.id.transparent_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below 100 the screen turns see-through: no dim, and touches outside the seek bar
                // and the close button reach the game.
                boolean seeThrough = progress < seekBar.getMax();
                // Example with a maximum of 100: progress 50 gives alpha 0.5, while progress 5 is
                // raised to 20, giving 0.2.
                body.setAlpha(Math.max(progress, MIN_ALPHA_PERCENT) / 100f);
                ViewInterceptHelper.setInterceptable(getActivity(), root, seeThrough);
                ViewInterceptHelper.setDimmed(getActivity(), seeThrough);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (savedInstanceState == null) {
            // Runs only on first creation; after a restore the argument's tab is not reselected,
            // so the restored content stays.
            TabsHelper.selectTab(Tab.Type.valueOf(getArguments().getString(ARG_TAB)));
        }
    }

    @Override
    public void onDestroy() {
        // Passes itself so that destroying an older instance never clears a newer TabsFragment
        // that has already registered.
        TabsHelper.clearTabsFragment(this);
        super.onDestroy();
    }

    void onTabSelected(Tab.Type type) {
        // homeButton is null before onViewCreated, and then profileButton is too, since both are
        // set together.
        if (homeButton != null) {
            homeButton.setSelected(type == Tab.Type.HOME);
            profileButton.setSelected(type == Tab.Type.PROFILE);
        }
    }

    void setProgressVisible(boolean visible) {
        // Ignored until onViewCreated has set progress.
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
