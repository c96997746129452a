/*
 * Builds the HTTP requests for a chunked video upload service. The requests cover getting an
 * upload key, querying upload state, sending the file in slices or whole as multipart POSTs,
 * confirming completion, fetching video info and sending a logo image. The key from getUploadKey
 * is the value each later call carries, and every request also sends "sid", chosen by build phase,
 * and the fixed "userId". All requests go to the static host, which setHost fills and isNullHost
 * checks. Each kind of call picks its own timeout: one minute for uploads, five for the logo and
 * the shared default for the rest.
 */
package com.naver.glink.android.sdk.api.request;

import android.support.annotation.NonNull;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.util.FileUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUploadRequests {

    /**
     * 1 × 60000 = 60000 ms, used by both multipart upload requests. MINUTES is declared further
     * down but is a compile-time constant, so this forward use already sees 60000 and not zero.
     */
    public static final int DEFAULT_ATTACHMENT_TIMEOUT_MS = 1 * VideoUploadRequests.MINUTES;
    /**
     * 1 × 60000 × 5 = 300000 ms (five minutes), used only by sendLogoImage.
     */
    public static final int DEFAULT_SEND_LOGO_TIMEOUT_MS = 1 * VideoUploadRequests.MINUTES * 5;

    /**
     * 1024 × 1024 × 5 = 5242880 bytes. It is sent as "cs" in the key request and in every upload
     * request, whatever the size of the slice actually sent.
     */
    public static final int CHUNK_SIZE = 1024 * 1024 * 5;

    public static final int SECONDS = 1000;

    public static final int MINUTES = 60 * SECONDS;

    /**
     * Sent as the "userId" value in every request built here.
     */
    private static final String PREFIX_USER_ID = "plug";
    /**
     * 'plug live' 서비스의 비디오 업로드 서버를 사용하기 위한 SERVICE_ID
     */
    static final int SERVICE_ID = 2027;
    /**
     * 'plug live' 개발 서비스의 비디오 업로드 서버를 사용하기 위한 SERVICE_ID<br>
     * 개발(DEV) 빌드에서만 사용
     */
    static final int SERVICE_ID_DEV = 22027;

    private static final String ENCODE_TYPE = "normal";

    /**
     * Read when each request's builder is created, so changing it affects only requests built
     * afterward.
     */
    private static String host;

    public static class UploadKeyResponse extends Response {

        public boolean resultCode;
        public String key;
    }

    /**
     * GET getUploadKey.nhn announcing the chunk size, total size and name. The returned key
     * identifies this upload in every later call.
     */
    public static Request<UploadKeyResponse> getUploadKey(long fileSize, String mediaName) {

        Map<String, String> params = defaultParameters();
        params.put("cs", String.valueOf(CHUNK_SIZE));
        params.put("fs", String.valueOf(fileSize));
        params.put("fn", mediaName);
        params.put("userId", PREFIX_USER_ID);

        return get("getUploadKey.nhn", params, UploadKeyResponse.class);
    }

    public static class UploadInfoResponse extends Response {

        public boolean resultCode;
        public int uploadedChunkNumber;
    }

    /**
     * Sends the key from an earlier getUploadKey response with the file size and name, as a plain
     * GET with query parameters.
     */
    public static Request<UploadInfoResponse> getUploadInfo(UploadKeyResponse uploadKeyResponse, int fileSize, String fileName) {

        Map<String, String> params = defaultParameters();
        params.put("key", uploadKeyResponse.key);
        params.put("fs", String.valueOf(fileSize));
        params.put("fn", fileName);
        params.put("userId", PREFIX_USER_ID);

        return get("getUploadInfo.nhn", params, UploadInfoResponse.class);
    }

    public static class VideoChunkUploadResponse extends Response {

        public class Data {
            public String chunkNum;
            public String chunkSize;
        }

        public boolean resultCode;
        public Data data;
        public String key;
    }

    /**
     * Sends one slice of the file: BytePart reads chunkSize bytes starting at byte offset. "fs" is
     * the whole file length and "cs" the nominal CHUNK_SIZE, so for a final 2 MiB slice "cs" is
     * 5242880 and "ccs" is 2097152. chunkSize is cast to int for the part, so it must fit in an
     * int.
     */
    public static Request<VideoChunkUploadResponse> uploadMovieRequest(int chunkNumber, long chunkSize, String key, File file, int offset) {

        // attachRequest gets no query parameters, so "sid" and the other fields travel as
        // multipart string parts and not through defaultParameters.
        List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("key", key));
        parts.add(new StringPart("sid", String.valueOf(getServiceId())));
        parts.add(new StringPart("fs", String.valueOf(file.length())));
        parts.add(new StringPart("fn", file.getName()));
        parts.add(new StringPart("cn", String.valueOf(chunkNumber)));
        parts.add(new StringPart("cs", String.valueOf(CHUNK_SIZE)));
        parts.add(new StringPart("ccs", String.valueOf(chunkSize)));
        parts.add(new StringPart("userId", PREFIX_USER_ID));
        parts.add(new BytePart("file", ContentType.createContentType(
                FileUtils.getMimeType(file)), file, offset, (int) chunkSize));

        return attachRequest("multipartChunk.nhn", null, parts, VideoChunkUploadResponse.class);
    }

    /**
     * Same fields and endpoint as uploadMovieRequest, but the whole file goes as a FilePart with
     * no offset. The caller's chunkSize is still sent as "ccs".
     */
    public static Request<VideoChunkUploadResponse> uploadSingleMovieRequest(int chunkNumber, long chunkSize, String key, File file) {

        List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("key", key));
        parts.add(new StringPart("sid", String.valueOf(getServiceId())));
        parts.add(new StringPart("fs", String.valueOf(file.length())));
        parts.add(new StringPart("fn", file.getName()));
        parts.add(new StringPart("cn", String.valueOf(chunkNumber)));
        parts.add(new StringPart("cs", String.valueOf(CHUNK_SIZE)));
        parts.add(new StringPart("ccs", String.valueOf(chunkSize)));
        parts.add(new StringPart("userId", PREFIX_USER_ID));
        parts.add(new FilePart("file", file, ContentType.createContentType(
                FileUtils.getMimeType(file))));

        return attachRequest("multipartChunk.nhn", null, parts, VideoChunkUploadResponse.class);
    }

    public static class CheckCompleteUploadResponse extends Response {
        public boolean resultCode;
    }

    /**
     * chunkList is passed through unchanged as one query value; its format is up to the caller.
     */
    public static Request<CheckCompleteUploadResponse> checkCompleteUpload(String key, String fileName, String chunkList) {

        Map<String, String> params = defaultParameters();
        params.put("key", key);
        params.put("fn", fileName);
        params.put("userId", PREFIX_USER_ID);
        params.put("chunkList", chunkList);

        return get("completeUploadFile.nhn", params, CheckCompleteUploadResponse.class);
    }

    public static class VideoThumInfoResponse extends Response {

        public static class Data {
            public List<String> thumbnailList;
        }

        public boolean resultCode;
        public Data data;
    }

    /**
     * Asks getVideoInfo.nhn about the upload identified by key, always with encodeType "normal".
     */
    public static Request<VideoThumInfoResponse> getUploadedVideoInfo(String key, String fileName) {

        Map<String, String> params = defaultParameters();
        params.put("key", key);
        params.put("fn", fileName);
        params.put("encodeType", ENCODE_TYPE);
        params.put("userId", PREFIX_USER_ID);

        return get("getVideoInfo.nhn", params, VideoThumInfoResponse.class);
    }

    public static class VideoInfoResponse extends Response {

        public static class Data {
            public String videoBitrate;
            public String sourceWidth;
            public String playTime;
            public String fps;
            public String fileSize;
            public String logoImage;
            public String inKey;
            public String audioBitrate;
            public String videoId;
            public String sourceHeight;
        }

        public boolean resultCode;
        public Data data;
    }

    /**
     * Unlike the other non-multipart calls this is a POST, and it uses the five-minute timeout.
     */
    public static Request<VideoInfoResponse> sendLogoImage(String key, String fileName, String logoImage) {

        Map<String, String> params = defaultParameters();
        params.put("key", key);
        params.put("fn", fileName);
        params.put("logoImage", logoImage);
        params.put("userId", PREFIX_USER_ID);

        return sendLogoRequest(Method.POST, "sendLogoImage.nhn", params, VideoInfoResponse.class);
    }

    // Default Methods

    private static <T extends Response> Request<T> get(String path, Map<String, String> params, Class<T> responseType) {
        return request(Method.GET, path, params, responseType);
    }

    @SuppressWarnings("SameParameterValue")
    private static <T extends Response> Request<T> post(String path, Map<String, String> params, Class<T> responseType) {
        return request(Method.POST, path, params, responseType);
    }

    /**
     * Multipart POST with the one-minute attachment timeout; the parts carry the body.
     */
    private static <T extends Response> Request<T> attachRequest(String path, Map<String, String> params, List<AbstractPart> parts, Class<T> responseType) {
        Builders.Builder builder = Builders.videoUploadBuilder(Method.POST, host, path, params, parts, responseType);
        return new Request<>(builder, DEFAULT_ATTACHMENT_TIMEOUT_MS);
    }

    /**
     * Non-multipart GET and POST requests use the shared Requests.DEFAULT_TIMEOUT_MS.
     */
    private static <T extends Response> Request<T> request(int method, String path, Map<String, String> params, Class<T> responseType) {
        Builders.Builder builder = Builders.videoUploadBuilder(method, host, path, params, null, responseType);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> sendLogoRequest(int method, String path, Map<String, String> params, Class<T> responseType) {
        Builders.Builder builder = Builders.videoUploadBuilder(method, host, path, params, null, responseType);
        return new Request<>(builder, DEFAULT_SEND_LOGO_TIMEOUT_MS);
    }

    /**
     * Returns a new mutable map on each call holding only "sid", so callers can add keys without
     * affecting other requests.
     */
    @NonNull
    static Map<String, String> defaultParameters() {

        Map<String, String> params = new HashMap<>();
        params.put("sid", String.valueOf(getServiceId()));
        return params;
    }

    /**
     * Read from the SDK configuration on each call: DEV gives 22027 and any other phase gives
     * 2027, so a phase change applies to requests built afterward.
     */
    private static int getServiceId() {
        SdkBuildPhase buildPhase = GlinkSdk.getConfiguration().buildPhase;
        return buildPhase == SdkBuildPhase.DEV ? SERVICE_ID_DEV : SERVICE_ID;
    }

    public static void setHost(String uploadhost){
        host = uploadhost;
    }

    /**
     * True until setHost stores a non-null value; setHost(null) makes it true again.
     */
    public static boolean isNullHost(){
        if(host == null) return true;

        return false;
    }
}
