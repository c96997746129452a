/*
 * Tracks the SDK's fragment back stack, with the root fragment under BACK_STACK_TAG and write
 * screens under WRITE_BACK_STACK_TAG. Back presses are routed by whether tabs exist, the
 * orientation and a static writing flag. popEntry never pops the root entry; it closes the SDK
 * instead. A one-shot listener closes the SDK when the root entry disappears by other means.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.ActivityUtils;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.WriteFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackStackHelper {

    public static final String ROOT_FRAGMENT_TAG = "glink.root.fragment";
    public static final String BACK_STACK_TAG = "glink.back_stack";
    public static final String WRITE_BACK_STACK_TAG = "glink.write.back_stack";

    /**
     * Set only through setWriting; handleBack reads it but never resets it.
     */
    private static boolean writing;

    public static void addRootFragment(final Activity activity, Fragment fragment, final FragmentManager manager) {

        if (manager != null) {

            // The fragment is tagged with its class name, while the back stack entry is named
            // BACK_STACK_TAG, which the rest of this class looks for.
            manager.beginTransaction()
                    .add(R.id.glink, fragment, fragment.getClass().getName())
                    .addToBackStack(BACK_STACK_TAG)
                    .commit();

            // Registered after the commit is scheduled, so the first change it sees is the root
            // entry being added. Once no entry named BACK_STACK_TAG remains, it closes the SDK and
            // unregisters itself so the close runs only once.
            manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (!containsEntry(manager, BACK_STACK_TAG)) {
                        GlinkSdk.close(activity);
                        // 일회성 리스너
                        manager.removeOnBackStackChangedListener(this);
                    }
                }
            });
        }
    }

    public static void popToRoot(FragmentManager manager) {

        if (manager == null) {
            return;
        }

        // Tabs are reset before popping. popBackStackImmediate with INCLUSIVE removes the root
        // entry and everything above it before returning, which fires the listener from
        // addRootFragment if it is still registered.
        TabsHelper.reset(manager);
        if (getBackStackNames(manager).contains(BACK_STACK_TAG)) {
            manager.popBackStackImmediate(BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static void addWriteFragment(Activity activity, WriteFragment fragment) {

        FragmentManager fragmentManager = GlinkSdk.getFragmentManager(activity);
        if (fragmentManager == null) {
            return;
        }

        // Without a tabs fragment the write screen is silently not added. It goes into
        // glink_contents under its own back stack name, so handleBack can pop it alone.
        if (TabsHelper.getTabsFragment() != null) {

            fragmentManager.beginTransaction()
                    .add(R.id.glink_contents, fragment, WriteFragment.class.getName())
                    .addToBackStack(WRITE_BACK_STACK_TAG)
                    .commit();
        }
    }

    /**
     * The order of checks matters: with no tabs the SDK closes; in portrait while writing only the
     * write entry is popped and the SDK is notified. In landscape the writing flag is ignored and
     * the back press falls through to the top entry.
     */
    public static void handleBack(final Activity activity) {

        // root view 가 보일 때 처리
        if (BackStackHelper.hasNoTabs()) {
            GlinkSdk.close(activity);
        } else if (!ActivityUtils.isLandscape(activity) && BackStackHelper.isWriting()) {
            // 글 쓰기 - WRITE_BACK_STACK_TAG 제거
            FragmentManager fragmentManager = GlinkSdk.getFragmentManager(activity);
            BackStackHelper.popEntry(activity, fragmentManager, WRITE_BACK_STACK_TAG);
            GlinkSdk.onWriteClosed(activity);
        } else {
            // The screen on top goes; at the root entry the SDK closes.
            FragmentManager fragmentManager = GlinkSdk.getFragmentManager(activity);
            BackStackHelper.popTopEntry(activity, fragmentManager);
        }
    }

    public static boolean hasNoTabs() {

        return TabsHelper.getTabsFragment() == null;
    }

    /**
     * The SDK was opened without tabs.
     */
    public static boolean isStandalone() {
        return hasNoTabs();
    }

    public static boolean isWriting() {
        return writing;
    }

    public static void setWriting(boolean writing) {
        BackStackHelper.writing = writing;
    }

    public static boolean containsEntry(FragmentManager manager, String name) {
        return getBackStackNames(manager).contains(name);
    }

    /**
     * Names run from bottom (index 0) to top. A null manager gives an empty immutable list.
     */
    public static List<String> getBackStackNames(FragmentManager manager) {

        List<String> names;
        if (manager == null) {
            names = Collections.emptyList();
        } else {
            names = new ArrayList<>();
            for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                names.add(manager.getBackStackEntryAt(i).getName());
            }
        }
        return names;
    }

    /**
     * Does nothing without an activity, a manager or any entry; otherwise the top entry is handled
     * by name through popEntry.
     */
    public static void popTopEntry(Activity activity, FragmentManager manager) {

        if (activity == null || manager == null || manager.getBackStackEntryCount() == 0) {
            return;
        }

        int lastIndex = manager.getBackStackEntryCount() - 1;
        String topEntry = manager.getBackStackEntryAt(lastIndex).getName();
        popEntry(activity, manager, topEntry);
    }

    /**
     * BACK_STACK_TAG closes the SDK instead of popping. Any other name on the stack is popped with
     * everything above it, asynchronously unlike popToRoot. Names not on the stack do nothing.
     */
    public static void popEntry(Activity activity, FragmentManager manager, String name) {

        if (TextUtils.equals(name, BACK_STACK_TAG)) {
            GlinkSdk.close(activity);
        } else if (containsEntry(manager, name)) {
            manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
