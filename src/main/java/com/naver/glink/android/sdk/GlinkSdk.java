/*
 * Holds the SDK's process-wide static state and puts its UI on, or takes it off, a host activity.
 * init stores the application context and the configuration, which the string, display and
 * API-flavour helpers read, so it must run before them. open and close pick one of two layouts by
 * isActivityMode: a glink_root view added to the activity's content, or a RootFragment tagged
 * ROOT_FRAGMENT_TAG whose child manager holds the screens. isOpen looks in both places;
 * getFragmentManager looks only where the mode points. The host activity is held weakly and
 * cleared on close, and Theme derives the colours the screens use.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.RootFragment;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.base.InputHelper;
import com.naver.glink.android.sdk.ui.base.ProgressDialogHelper;
import com.naver.glink.android.sdk.ui.base.ViewInterceptHelper;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.util.DisplayUtils;
import com.naver.glink.android.sdk.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Static state of the SDK: the application context, the configuration and theme, and opening and
 * closing the SDK over the game's activity.
 */
public class GlinkSdk {

    /**
     * The application context, so the static field keeps no activity alive.
     */
    private static Context context;
    private static GlinkConfiguration configuration;
    /**
     * Built once from a fixed colour; every screen shares the same instance.
     */
    private static final Theme theme = new Theme(0xFF03C75A);
    private static final DisplayHelper displayHelper = new DisplayHelper();
    /**
     * Weak so a closed or destroyed activity can still be collected; it starts empty, so
     * getActivity answers null before the first open.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Set only while close runs, so a nested call made during the back-stack pop returns at once.
     */
    private static boolean closing;

    public static void init(Context context, GlinkConfiguration configuration) {
        GlinkSdk.context = context.getApplicationContext();
        GlinkSdk.configuration = configuration;
    }

    public static Context getContext() {
        return context;
    }

    public static GlinkConfiguration getConfiguration() {
        return configuration;
    }

    public static Theme getTheme() {
        return theme;
    }

    /**
     * Shows the SDK over the activity with the given root fragment. Activity mode adds the glink_root
     * layout to the activity's content; dialog mode shows a RootFragment holding it.
     */
    static void open(Activity activity, Fragment fragment) {
        // A second open on an activity that already shows the SDK does nothing; the screens
        // already shown stay.
        if (isOpen(activity)) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        if (isActivityMode()) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflating against content without attaching gives the view content's layout params;
            // addView then attaches it.
            content.addView(LayoutInflater.from(activity).inflate(R.layout.glink_root, content, false));
            ViewInterceptHelper.setDimmed(activity, false);
            BackStackHelper.addRootFragment(activity, fragment, activity.getFragmentManager());
        } else {
            RootFragment root = new RootFragment();
            activity.getFragmentManager().beginTransaction().add(root, BackStackHelper.ROOT_FRAGMENT_TAG).commit();
            // The commit alone is asynchronous. Running it now attaches the root so its child
            // manager can be used on the next lines, and isOpen already sees it.
            activity.getFragmentManager().executePendingTransactions();
            ViewInterceptHelper.setDimmed(activity, false);
            BackStackHelper.addRootFragment(activity, fragment, root.getChildFragmentManager());
        }
    }

    public static boolean isOpen(Activity activity) {
        // A null activity counts as closed. Both the view and the tagged fragment are checked
        // whatever the mode.
        if (activity == null) {
            return false;
        }
        return activity.findViewById(R.id.glink_root) != null
                || activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG) != null;
    }

    /**
     * Removes the SDK from the activity. Also called by the back stack listener once the root entry
     * is gone; the flag keeps the nested call from running twice.
     */
    public static void close(Activity activity) {
        if (activity == null || closing) {
            return;
        }
        // Reset in finally, so the flag clears even when a step throws and later closes still run.
        closing = true;
        try {
            // Dialogs and the keyboard go first. The SDK's back-stack entries are then popped
            // synchronously, up to and including BACK_STACK_TAG, before the container is removed.
            ProgressDialogHelper.dismissAll();
            InputHelper.hideKeyboard(activity);
            FragmentManager manager = getFragmentManager(activity);
            TabsHelper.reset(manager);
            if (manager != null && BackStackHelper.containsEntry(manager, BackStackHelper.BACK_STACK_TAG)) {
                manager.popBackStackImmediate(BackStackHelper.BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (isActivityMode()) {
                View root = activity.findViewById(R.id.glink_root);
                if (root != null) {
                    ((ViewGroup) root.getParent()).removeView(root);
                }
            } else {
                RootFragment root = (RootFragment) activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG);
                if (root != null) {
                    // Dismissing this way also works after the activity has saved its state, where
                    // a plain dismiss would throw.
                    root.dismissAllowingStateLoss();
                }
            }
            BackStackHelper.setWriting(false);
            // Clears the weak reference so getActivity answers null once closed.
            activityRef.clear();
        } finally {
            closing = false;
        }
    }

    /**
     * The activity the SDK is shown over, or null when closed.
     */
    public static Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Activity mode: the activity's manager. Dialog mode: the root dialog's child manager.
     */
    public static FragmentManager getFragmentManager(Activity activity) {
        if (activity == null) {
            return null;
        }
        if (isActivityMode()) {
            return activity.getFragmentManager();
        }
        Fragment root = activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG);
        // Null in dialog mode when no root fragment is attached.
        return root == null ? null : root.getChildFragmentManager();
    }

    public static void onWriteClosed(Activity activity) {
        BackStackHelper.setWriting(false);
        InputHelper.hideKeyboard(activity);
    }

    public static boolean isActivityMode() {
        // With no configuration yet, activity mode is assumed.
        return configuration == null || configuration.activityMode;
    }

    public static void showPlugInfo(Activity activity) {
        // Shows on the activity's own manager, not the SDK's child manager.
        DialogUtils.showAlert(activity.getFragmentManager(),
                formatString(R.string.plug_info, new Object[]{configuration.cafeId, configuration.buildPhase}));
    }

    public static DisplayHelper getDisplayHelper() {
        return displayHelper;
    }

    // API flavour: one flag; the cafe (domestic) API or the global API.

    public static boolean isCafeApi() {
        // Every API-flavour check below comes down to apiType, so init must have run first.
        return configuration.apiType == GlinkConfiguration.ApiType.CAFE;
    }

    public static boolean isDomestic() {
        return isCafeApi();
    }

    public static boolean isCafeMode() {
        return isCafeApi();
    }

    public static boolean isGlobalApi() {
        return !isCafeApi();
    }

    public static boolean isGlobalMode() {
        return isGlobalApi();
    }

    public static boolean isLandscape() {
        // Read from the application context's current resources on each call, so a rotation is
        // seen at once.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait() {
        return !isLandscape();
    }

    public static DisplaySize getDisplaySize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DisplaySize size = new DisplaySize();
        // The panel is as wide as the short side in landscape; portrait is five units of a fifth.
        size.landscapeWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Integer division drops the remainder, e.g. a short side of 1081 px gives a unit of 216
        // px.
        size.portraitUnitWidth = Math.min(metrics.widthPixels, metrics.heightPixels) / 5;
        return size;
    }

    public static DisplayInfo getDisplayInfo() {
        DisplayInfo info = new DisplayInfo();
        info.width = context.getResources().getDisplayMetrics().widthPixels;
        // The scale is fixed at 1.0, and the width is the raw display width in pixels.
        info.scale = 1.0f;
        return info;
    }

    public static String formatString(int resId, Object[] args) {
        // Formats the resource with args through the application context, so it works before any
        // activity is open.
        return context.getString(resId, args);
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static class DisplaySize {
        public int landscapeWidth;
        public int portraitUnitWidth;
    }

    public static class DisplayInfo {
        public int width;
        public float scale;
    }

    public static class DisplayHelper {

        /**
         * A null view is ignored. Sizes are given in dp and converted to pixels here.
         */
        public void setSize(View view, int widthDp, int heightDp) {
            if (view == null) {
                return;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                // A view with no params gets base params; both sizes are overwritten just below.
                params = new ViewGroup.LayoutParams(0, 0);
            }
            params.width = DisplayUtils.dpToPx(widthDp);
            params.height = DisplayUtils.dpToPx(heightDp);
            view.setLayoutParams(params);
        }
    }

    /**
     * Colours from the theme colour: primaryColor for controls, mainColor for text.
     */
    public static class Theme {

        public final int primaryColor;
        public final int mainColor;

        Theme(int color) {
            primaryColor = color;
            // Each channel is scaled to three quarters with integer division and the result is
            // opaque, e.g. a channel of 200 gives 150 and 101 gives 75.
            mainColor = Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
        }

        /** A solid theme background, e.g. a button; text turns white. */
        public void applyTo(View view) {
            if (view == null) {
                return;
            }
            ViewUtils.setBackground(view, new ColorDrawable(primaryColor));
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.WHITE);
            }
        }

        /** Tints an icon in the theme colour. */
        public void applyTint(View view) {
            // An ImageView is tinted through a SRC_IN colour filter, which keeps the icon's shape.
            // Any other non-null view gets a solid background instead.
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            } else if (view != null) {
                ViewUtils.setBackground(view, new ColorDrawable(primaryColor));
            }
        }

        /** A selectable control: theme background and white text when selected, plain otherwise. */
        public void applyTheme(View view) {
            if (view == null) {
                return;
            }
            StateListDrawable background = new StateListDrawable();
            // The first matching state set wins and an empty set matches every state, so the
            // selected entry has to come first; the text colours below follow the same order.
            background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(primaryColor));
            background.addState(new int[]{}, new ColorDrawable(Color.WHITE));
            ViewUtils.setBackground(view, background);
            ColorStateList textColors = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                    new int[]{Color.WHITE, mainColor});
            applyTextColors(view, textColors);
        }

        /**
         * Recurses through view groups so every TextView inside a composite control is coloured;
         * views of other kinds are left alone.
         */
        private void applyTextColors(View view, ColorStateList colors) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(colors);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    applyTextColors(group.getChildAt(i), colors);
                }
            }
        }
    }
}
