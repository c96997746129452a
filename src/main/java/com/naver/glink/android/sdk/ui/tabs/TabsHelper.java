package com.naver.glink.android.sdk.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.profile.ProfileArticlesFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;

/**
 * The tabs screen: a tab's root fills glink_contents; screens opened from it are pushed on top
 * (back stack entry TAB_BACK_STACK_TAG) and dropped when a tab is selected. Without tabs
 * (standalone) screens are pushed over the root in the glink container.
 */
public class TabsHelper {

    /**
     * Name of every entry pushed by push(); selectTab pops them all by this name.
     */
    public static final String TAB_BACK_STACK_TAG = "glink.tab.back_stack";

    /**
     * The one live tabs screen, or null; set in TabsFragment.onCreate, cleared in its onDestroy
     * and in reset.
     */
    private static TabsFragment tabsFragment;
    private static Tab.Type currentTabType;

    public static Fragment newTabsFragment(Tab.Type type) {
        return TabsFragment.newInstance(type);
    }

    static void setTabsFragment(TabsFragment fragment) {
        tabsFragment = fragment;
    }

    static void clearTabsFragment(TabsFragment fragment) {
        if (tabsFragment == fragment) {
            tabsFragment = null;
            currentTabType = null;
        }
    }

    /**
     * The SDK is closing: pops the screens over the root entry and removes the tab's screen, also
     * when the tabs have already gone (the back key popped the root entry), then forgets the tabs.
     */
    public static void reset(FragmentManager manager) {
        // Entry 0 must be BackStackHelper's root entry; popping entry 1 inclusive drops every
        // screen above it and keeps the root.
        if (manager != null && tabsFragment != null && manager.getBackStackEntryCount() > 1
                && BackStackHelper.BACK_STACK_TAG.equals(manager.getBackStackEntryAt(0).getName())) {
            manager.popBackStackImmediate(manager.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // With a null manager there is nothing to remove, but the static state is still cleared
        // below.
        Fragment content = manager == null ? null : manager.findFragmentById(R.id.glink_contents);
        if (content != null) {
            // not executed at once: reset also runs from a back stack listener, inside a transaction
            manager.beginTransaction().remove(content).commitAllowingStateLoss();
        }
        tabsFragment = null;
        currentTabType = null;
    }

    public static Fragment getTabsFragment() {
        return tabsFragment;
    }

    public static Tab.Type getCurrentTabType() {
        return currentTabType;
    }

    /**
     * Drops the screens pushed over the current tab and shows the root of the given tab.
     */
    public static void selectTab(Tab.Type type) {
        // No tabs on screen, or the tabs fragment is not attached: nothing to select.
        if (tabsFragment == null || tabsFragment.getFragmentManager() == null) {
            return;
        }
        FragmentManager manager = tabsFragment.getFragmentManager();
        // popBackStack is queued, not immediate; the replace below is committed after it, so it
        // runs once the pushed screens are gone.
        if (BackStackHelper.containsEntry(manager, TAB_BACK_STACK_TAG)) {
            manager.popBackStack(TAB_BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A new root each time, tagged with its class name.
        Fragment root = type == Tab.Type.HOME ? new HomeFragment() : ProfileFragment.newInstance(false);
        manager.beginTransaction().replace(R.id.glink_contents, root, root.getClass().getName()).commit();
        // Set right away, although the commit above runs later.
        currentTabType = type;
        tabsFragment.onTabSelected(type);
    }

    /**
     * Pops the screen on top only, as the back key does (at the root: closes the SDK).
     */
    public static void goBack() {
        Activity activity = GlinkSdk.getActivity();
        FragmentManager manager = GlinkSdk.getFragmentManager(activity);
        // More than one entry: a pushed screen is on top. Only the root left: BackStackHelper pops
        // it, closing the SDK.
        if (manager != null && manager.getBackStackEntryCount() > 1) {
            manager.popBackStack();
        } else {
            BackStackHelper.popTopEntry(activity, manager);
        }
    }

    public static void showMemberArticles(String memberId, int write, int comment, int like, boolean isWriter, String type) {
        push(ProfileArticlesFragment.newInstance(memberId, write, comment, like, isWriter, type));
    }

    public static void showArticle(int articleId) {
        push(ArticleFragment.newInstance(articleId));
    }

    /**
     * Opens a screen over the current one; back pops it.
     */
    public static void push(Fragment fragment) {
        Activity activity = GlinkSdk.getActivity();
        FragmentManager manager = GlinkSdk.getFragmentManager(activity);
        if (manager == null) {
            return;
        }
        // With tabs the screen goes into glink_contents, under the tab buttons; without tabs it
        // replaces the content of the glink container.
        int container = tabsFragment != null ? R.id.glink_contents : R.id.glink;
        manager.beginTransaction()
                .replace(container, fragment, fragment.getClass().getName())
                .addToBackStack(TAB_BACK_STACK_TAG)
                .commit();
    }

    public static void showProgress() {
        if (tabsFragment != null) {
            tabsFragment.setProgressVisible(true);
        }
    }

    public static void hideProgress() {
        if (tabsFragment != null) {
            tabsFragment.setProgressVisible(false);
        }
    }

    /**
     * A paused screen leaves no tab progress showing.
     */
    public static void onFragmentPaused() {
        hideProgress();
    }
}
