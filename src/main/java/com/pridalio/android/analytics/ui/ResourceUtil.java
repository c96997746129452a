package com.pridalio.android.analytics.ui;

import android.content.Context;

/**
 * Finds the app's resources by name, so the SDK needs no R class of its own.
 */
public class ResourceUtil {
    static Context sContext;

    public static void initialize(Context context) {
        // The application context is kept, so this static field never holds an activity.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The id of the named resource of the given type ("layout", "id", "drawable", "raw"); 0 when
     * there is none.
     */
    public static int getResourceId(String name, String type) {
        // Returns 0 when no such resource exists. initialize must have run first.
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }
}
