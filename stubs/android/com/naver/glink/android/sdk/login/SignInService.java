// Stand-in for the account sign-in service glink signs members in with: it signs in the account name it was given at the stub cafe server.
package com.naver.glink.android.sdk.login;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SignInService {

    public interface Callback {
        /** session is null when the sign-in failed */
        void onSignedIn(String session);
    }

    private static String accountName;

    /** The account that the next sign-in uses (the game or a test sets it). */
    public static void setAccountName(String name) {
        accountName = name;
    }

    /** POSTs account=name to host + "/signin" off the main thread; answers on the main thread. */
    public static void signIn(final String host, final Callback callback) {
        final String account = accountName;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String session = null;
                if (account != null && host != null) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(host + "/signin").openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(("account=" + URLEncoder.encode(account, "UTF-8")).getBytes("UTF-8"));
                        out.close();
                        if (connection.getResponseCode() == 200) {
                            InputStream in = connection.getInputStream();
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                body.write(buffer, 0, read);
                            }
                            in.close();
                            session = new JSONObject(body.toString("UTF-8")).optString("session", null);
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        session = null;
                    }
                }
                final String result = session;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSignedIn(result);
                    }
                });
            }
        }).start();
    }
}
