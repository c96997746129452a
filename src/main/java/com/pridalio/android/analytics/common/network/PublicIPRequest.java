/*
 * Fetches a URL with an HTTP GET and returns the response body as text. request() logs the URL,
 * opens an HTTP or HTTPS connection, throws on any status but 200, reads the body line by line and
 * disconnects in every case. No request body or content headers are sent. close() disconnects any
 * stored connection and clears the connection fields and the URL.
 */
package com.pridalio.android.analytics.common.network;

import android.annotation.SuppressLint;

import com.pridalio.android.analytics.common.interfaces.IRequest;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.model.RequestData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressLint("TrulyRandom")
public class PublicIPRequest implements IRequest {
    private static final String TAG = "PublicIPRequest";
    /**
     * Passes each check straight to the platform's default hostname verifier.
     */
    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    HttpURLConnection mConnection;
    HttpsURLConnection mHttpsUrlConnection;
    RequestData mRequestData;
    String mUrl;

    public PublicIPRequest(RequestData requestData, String url) {
        this.mRequestData = requestData;
        this.mUrl = url;
    }

    @Override
    public String request() throws Exception {
        StringBuilder sb = new StringBuilder();
        try {
            Tracer.debug("DEVLOG", "Public URL : " + this.mUrl);
            URL url = new URL(this.mUrl);
            if (url.getProtocol().equals("https")) {
                this.mHttpsUrlConnection = (HttpsURLConnection) url.openConnection();
                this.mHttpsUrlConnection.setHostnameVerifier(hostnameVerifier);
                this.mConnection = this.mHttpsUrlConnection;
            } else {
                this.mConnection = (HttpURLConnection) url.openConnection();
            }
            // Connect and read each time out after 10 s. The settings come before connect()
            // because they cannot be changed once connected.
            this.mConnection.setConnectTimeout(10000);
            this.mConnection.setReadTimeout(10000);
            this.mConnection.setRequestMethod("GET");
            this.mConnection.setDoInput(true);
            // No body is written; with output enabled Android's HTTP stack would send a POST.
            this.mConnection.setDoOutput(false);
            this.mConnection.connect();
            // Only status 200 succeeds. Any other code, other 2xx codes included, throws with the
            // code and the reason phrase.
            if (this.mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("PublicIPRequestException " + this.mConnection.getResponseCode() + " " + this.mConnection.getResponseMessage());
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(this.mConnection.getInputStream()));
            // Each line is stored with a trailing "\n", which turns "\r\n" endings into "\n". An
            // empty body returns an empty string.
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line + "\n");
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            // Errors go to the same "DEVLOG" tag as the URL log line and are then rethrown
            // unchanged.
            Tracer.error("DEVLOG", e.getMessage());
            throw e;
        } finally {
            // Disconnects even after a successful read, so this connection is not reused.
            if (this.mConnection != null) {
                this.mConnection.disconnect();
            }
        }
    }

    @Override
    public void close() {
        if (this.mConnection != null) {
            this.mConnection.disconnect();
        }
        if (this.mHttpsUrlConnection != null) {
            this.mHttpsUrlConnection.disconnect();
        }
        this.mConnection = null;
        this.mHttpsUrlConnection = null;
        this.mUrl = null;
    }
}
