/*
 * Keeps the session string in private SharedPreferences. getSession reads it afresh on each call,
 * so every Request picks up sign-in and sign-out. login only creates a LoginTask. start then
 * answers at once from the stored session or, when forced and signed out, asks SignInService to
 * sign in and stores the returned session before calling the listener.
 */
package com.naver.glink.android.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;

/**
 * Keeps the session of the signed-in member; every Request sends it.
 */
public class LoginManager {

    private static final String PREFERENCES = "com.naver.glink.login";
    private static final String KEY_SESSION = "session";

    public static boolean isLoggedIn() {
        return getSession() != null;
    }

    public static String getSession() {
        Context context = GlinkSdk.getContext();
        // Before the SDK has a context there is no session, so isLoggedIn is false.
        return context == null ? null : preferences(context).getString(KEY_SESSION, null);
    }

    public static LoginTask login(Activity activity, Glink.OnLoggedInListener listener) {
        return new LoginTask(listener);
    }

    public static void logout(Activity activity) {
        // apply writes in the background, but the preferences in memory change at once, so
        // getSession sees the removal right away.
        preferences(GlinkSdk.getContext()).edit().remove(KEY_SESSION).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Not forced: only a kept session counts. Forced: the sign-in service signs in.
     */
    public static class LoginTask {

        private final Glink.OnLoggedInListener listener;
        private boolean forceLogin;

        LoginTask(Glink.OnLoggedInListener listener) {
            this.listener = listener;
        }

        public LoginTask setForceLogin(boolean forceLogin) {
            this.forceLogin = forceLogin;
            return this;
        }

        public void start() {
            // A stored session wins even when forced, so a forced start never signs in a second
            // time.
            if (isLoggedIn()) {
                listener.onLoggedIn(true);
            } else if (!forceLogin) {
                listener.onLoggedIn(false);
            } else {
                SignInService.signIn(GlinkSdk.getConfiguration().apiHost, new SignInService.Callback() {
                    @Override
                    public void onSignedIn(String session) {
                        // A null session means sign-in failed; nothing is stored and the listener
                        // gets false.
                        if (session != null) {
                            preferences(GlinkSdk.getContext()).edit().putString(KEY_SESSION, session).apply();
                        }
                        listener.onLoggedIn(session != null);
                    }
                });
            }
        }
    }
}
