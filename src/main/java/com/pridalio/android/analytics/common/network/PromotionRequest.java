/*
 * Sends one JSON body by HTTP POST to a given URL and returns the response text. The constructor
 * stores the payload and URL. request() opens a connection, which is HTTPS when the scheme is
 * "https", writes the payload, checks for status 200, reads the reply and disconnects before
 * returning. close() disconnects any stored connection and clears the connection and URL fields.
 */
package com.pridalio.android.analytics.common.network;

import android.annotation.SuppressLint;

import com.pridalio.android.analytics.common.interfaces.IRequest;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.model.RequestData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressLint("TrulyRandom")
public class PromotionRequest implements IRequest {
    private static final String TAG = "PromotionRequest";
    /**
     * Passes every check to the platform's default hostname verifier, so HTTPS hostnames are
     * verified as they would be without a custom verifier.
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

    public PromotionRequest(RequestData requestData, String url) {
        this.mRequestData = requestData;
        this.mUrl = url;
    }

    @Override
    public String request() throws Exception {
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL(this.mUrl);
            // For HTTPS, mConnection and mHttpsUrlConnection refer to the same connection object.
            if (url.getProtocol().equals("https")) {
                this.mHttpsUrlConnection = (HttpsURLConnection) url.openConnection();
                this.mHttpsUrlConnection.setHostnameVerifier(hostnameVerifier);
                this.mConnection = this.mHttpsUrlConnection;
            } else {
                this.mConnection = (HttpURLConnection) url.openConnection();
            }
            // Connect and read each time out after 10000 ms. All of these settings must come
            // before connect(), because HttpURLConnection rejects request settings once it is
            // connected.
            this.mConnection.setConnectTimeout(10000);
            this.mConnection.setReadTimeout(10000);
            this.mConnection.setRequestMethod("POST");
            this.mConnection.setRequestProperty("Content-Type", "application/json");
            this.mConnection.setRequestProperty("Accept", "application/json");
            this.mConnection.setDoInput(true);
            this.mConnection.setDoOutput(true);
            this.mConnection.connect();
            OutputStream os = this.mConnection.getOutputStream();
            // The payload is encoded as UTF-8, and the writer is closed before the response code
            // is read, so the whole body is sent first.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(this.mRequestData.getJsonData());
            writer.flush();
            writer.close();
            os.close();
            // Any status other than 200 is an error, including other 2xx codes such as 201 or 204.
            // The message carries the code and the reason phrase.
            if (this.mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("PromotionRequestException " + this.mConnection.getResponseCode() + " " + this.mConnection.getResponseMessage());
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(this.mConnection.getInputStream()));
            // Each line is stored with a trailing "\n", so "a\r\nb" comes back as "a\nb\n" and an
            // empty body comes back as "".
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
            // Failures are logged under this class's tag and then rethrown unchanged to the
            // caller.
            Tracer.error(TAG, e.getMessage());
            throw e;
        } finally {
            // Runs after both success and failure, so the connection is always closed by the time
            // request() returns.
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
