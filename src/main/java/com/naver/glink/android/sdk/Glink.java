package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;

import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

/**
 * The game's entry: init once with the configuration, then start over the game's activity.
 */
public class Glink {

    public interface OnLoggedInListener {
        void onLoggedIn(boolean isLoggedIn);
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    /**
     * One listener at a time; setting another replaces it and null removes it.
     */
    private static OnJoinedListener onJoinedListener;

    /**
     * Call before start: the API flavour and the mode are read from the configuration stored here.
     */
    public static void init(Context context, GlinkConfiguration configuration) {
        GlinkSdk.init(context, configuration);
    }

    /**
     * Opens the SDK with its tabs over the activity, showing the given tab.
     */
    public static void start(Activity activity, Tab.Type tab) {
        // Does nothing when the SDK is already open over this activity.
        GlinkSdk.open(activity, TabsHelper.newTabsFragment(tab));
    }

    /**
     * Opens the profile alone, without tabs (standalone).
     */
    public static void startProfile(Activity activity) {
        // true asks ProfileFragment for its standalone form.
        GlinkSdk.open(activity, ProfileFragment.newInstance(true));
    }

    public static void setOnJoinedListener(OnJoinedListener listener) {
        onJoinedListener = listener;
    }

    static OnJoinedListener getOnJoinedListener() {
        return onJoinedListener;
    }
}
