package com.naver.glink.android.sdk.api.request;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What a Request sends: method, URL, parameters (GET query or POST form) or multipart parts, and
 * the response class its body is parsed into.
 */
public class Builders {

    /** path prefix of the domestic cafe API */
    static final String CAFE_API_PREFIX = "/cafeapi/cafes/";
    /** path prefix of the global API */
    static final String GLOBAL_API_PREFIX = "/globalapi/cafes/";

    public static class Builder {

        final int method;
        final String host;
        final String path;
        final Map<String, String> params;
        final List<AbstractPart> parts;
        final Class<?> responseType;
        /**
         * Random per builder, so each multipart body gets its own boundary.
         */
        private final String boundary = "glink-" + UUID.randomUUID();

        Builder(int method, String host, String path, Map<String, String> params, List<AbstractPart> parts, Class<?> responseType) {
            this.method = method;
            this.host = host;
            this.path = path;
            // A LinkedHashMap keeps parameter order; null parameters become an empty map.
            this.params = params == null ? new LinkedHashMap<String, String>() : params;
            this.parts = parts;
            this.responseType = responseType;
        }

        /**
         * Parameters go into the query unless they are sent as a POST form.
         */
        public String getUrl() {
            Uri.Builder uri = Uri.parse(host + (path.startsWith("/") ? "" : "/") + path).buildUpon();
            // With parts, isForm is false, so the parameters go into the query and the body
            // carries only the parts.
            if (!isForm()) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // A null value is sent as an empty one, e.g. {a=null} gives "?a=".
                    uri.appendQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
                }
            }
            return uri.build().toString();
        }

        private boolean isForm() {
            // Any method other than GET and DELETE without parts sends a form, PUT included.
            return parts == null && method != Method.GET && method != Method.DELETE;
        }

        public String getBodyContentType() {
            if (parts != null) {
                return "multipart/form-data; boundary=" + boundary;
            }
            return "application/x-www-form-urlencoded; charset=UTF-8";
        }

        public byte[] getBody() throws IOException {
            if (parts != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (AbstractPart part : parts) {
                    part.write(out, boundary);
                }
                // The closing boundary ends the multipart body after the last part.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                return out.toByteArray();
            }
            if (!isForm()) {
                // GET and DELETE send no body.
                return null;
            }
            Uri.Builder form = new Uri.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.appendQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            String encoded = form.build().getEncodedQuery();
            // No parameters leave the encoded query null, sent as an empty body; otherwise e.g.
            // {a=1, b=x y} becomes "a=1&b=x+y".
            return (encoded == null ? "" : encoded).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * GET sends the parameters as a query, POST as a form, and a POST with parts as multipart.
     */
    public static Builder videoUploadBuilder(int method, String host, String path, Map<String, String> params,
                                             List<AbstractPart> parts, Class<?> responseType) {
        return new Builder(method, host, path, params, parts, responseType);
    }

    /**
     * A call of the configured API, e.g. apiBuilder(GET, "members/me", ...) goes to
     * host + "/cafeapi/cafes/{cafeId}/members/me" on the cafe API.
     */
    public static Builder apiBuilder(int method, String path, Map<String, String> params, Class<?> responseType) {
        GlinkConfiguration configuration = GlinkSdk.getConfiguration();
        // Needs init; the flag picks the prefix, and the prefix starts with a slash, so getUrl
        // adds none.
        String prefix = configuration.apiType == GlinkConfiguration.ApiType.CAFE ? CAFE_API_PREFIX : GLOBAL_API_PREFIX;
        return new Builder(method, configuration.apiHost, prefix + configuration.cafeId + "/" + path, params, null, responseType);
    }

    /**
     * Same as apiBuilder, always on the domestic cafe API.
     */
    public static Builder cafeBuilder(int method, String path, Map<String, String> params, Class<?> responseType) {
        GlinkConfiguration configuration = GlinkSdk.getConfiguration();
        return new Builder(method, configuration.apiHost, CAFE_API_PREFIX + configuration.cafeId + "/" + path, params, null, responseType);
    }

    /**
     * Same as apiBuilder, always on the global API.
     */
    public static Builder globalBuilder(int method, String path, Map<String, String> params, Class<?> responseType) {
        GlinkConfiguration configuration = GlinkSdk.getConfiguration();
        return new Builder(method, configuration.apiHost, GLOBAL_API_PREFIX + configuration.cafeId + "/" + path, params, null, responseType);
    }

    public static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // Reads key and value pairs; an odd count drops the last key, e.g. params("a", "1", "b")
        // gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // A repeated key keeps its first position but takes the later value.
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}
