// Stand-in for the video upload server that glink's VideoUploadRequests talks to (chunked upload), on loopback.
package com.naver.glink.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The video upload server: {@code getUploadKey.nhn} hands out a key for a file (its size, name and
 * the chunk size), {@code multipartChunk.nhn} stores a chunk by its number ("cn"),
 * {@code getUploadInfo.nhn} tells how many chunks it holds, {@code completeUploadFile.nhn} joins
 * the chunks of "chunkList" (comma-separated chunk numbers) in number order into the video, or
 * answers MISSING_CHUNK when one is not there or they do not make up the file's size;
 * {@code getVideoInfo.nhn} lists the video's thumbnails (names only, one per chunk: no video is
 * decoded) and {@code sendLogoImage.nhn} keeps the logo and answers the video's info. A key belongs
 * to the service id ("sid") that asked for it. Errors are sent as {@code {"resultCode": false,
 * "error": {"code", "errorMessage"}}} with an error status.
 */
public class VideoUploadServer {

    /** One upload; its video is set when the upload completes. */
    public static class Upload {
        public final String key;
        public final int sid;
        public final String fileName;
        public final long fileSize;
        public final int chunkSize;
        public final Map<Integer, byte[]> chunks = new TreeMap<>();
        public byte[] video;
        public String logoImage;

        Upload(String key, int sid, String fileName, long fileSize, int chunkSize) {
            this.key = key;
            this.sid = sid;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.chunkSize = chunkSize;
        }
    }

    static class UploadError extends Exception {
        final int status;
        final String code;

        UploadError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Upload> uploads = new HashMap<>();
    private int lastKey;

    public VideoUploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static VideoUploadServer start() throws IOException {
        VideoUploadServer server = new VideoUploadServer(0);
        server.server.start();
        return server;
    }

    /** args: [port] */
    public static void main(String[] args) throws IOException {
        VideoUploadServer server = new VideoUploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        server.server.start();
        System.out.println("video upload server on " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Upload getUpload(String key) {
        return uploads.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = CafeServer.readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            CafeServer.parseQuery(exchange.getRequestURI().getRawQuery(), params);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                CafeServer.parseQuery(new String(body, StandardCharsets.UTF_8), params);
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
            }
            try {
                Object answer;
                synchronized (this) {
                    answer = answer(path.substring(path.lastIndexOf('/') + 1), params, files);
                }
                CafeServer.send(exchange, 200, answer);
            } catch (UploadError e) {
                CafeServer.send(exchange, e.status, error(e.code, e.getMessage()));
            } catch (RuntimeException e) {
                CafeServer.send(exchange, 400, error("BAD_REQUEST", String.valueOf(e)));
            }
        } catch (Exception e) {
            CafeServer.send(exchange, 500, error("SERVER_ERROR", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Object answer(String name, Map<String, String> params, Map<String, byte[]> files) throws UploadError {
        Map<String, Object> answer = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        answer.put("resultCode", true);
        if (name.equals("getUploadKey.nhn")) {
            Upload upload = new Upload("upload-" + (++lastKey), Integer.parseInt(params.get("sid")), params.get("fn"),
                    Long.parseLong(params.get("fs")), Integer.parseInt(params.get("cs")));
            uploads.put(upload.key, upload);
            answer.put("key", upload.key);
            return answer;
        }
        Upload upload = uploads.get(params.get("key"));
        if (upload == null) {
            throw new UploadError(404, "NO_SUCH_KEY", "no upload with key " + params.get("key"));
        }
        if (upload.sid != Integer.parseInt(params.get("sid"))) {
            throw new UploadError(403, "WRONG_SERVICE", "the key belongs to service " + upload.sid);
        }
        if (name.equals("getUploadInfo.nhn")) {
            answer.put("uploadedChunkNumber", upload.chunks.size());
        } else if (name.equals("multipartChunk.nhn")) {
            byte[] chunk = files.get("file");
            if (chunk == null || chunk.length != Long.parseLong(params.get("ccs"))) {
                throw new UploadError(400, "BAD_CHUNK", "the file part does not hold ccs bytes");
            }
            upload.chunks.put(Integer.parseInt(params.get("cn")), chunk);
            data.put("chunkNum", params.get("cn"));
            data.put("chunkSize", String.valueOf(chunk.length));
            answer.put("data", data);
            answer.put("key", upload.key);
        } else if (name.equals("completeUploadFile.nhn")) {
            TreeSet<Integer> numbers = new TreeSet<>();
            for (String number : params.get("chunkList").split(",")) {
                numbers.add(Integer.parseInt(number.trim()));
            }
            ByteArrayOutputStream video = new ByteArrayOutputStream();
            for (int number : numbers) {
                byte[] chunk = upload.chunks.get(number);
                if (chunk == null) {
                    throw new UploadError(400, "MISSING_CHUNK", "chunk " + number + " is missing");
                }
                video.write(chunk, 0, chunk.length);
            }
            if (video.size() != upload.fileSize) {
                throw new UploadError(400, "MISSING_CHUNK", "the chunks hold " + video.size() + " of " + upload.fileSize + " bytes");
            }
            upload.video = video.toByteArray();
        } else if (name.equals("getVideoInfo.nhn")) {
            List<String> thumbnails = new ArrayList<>();
            for (int number : completed(upload).chunks.keySet()) {
                thumbnails.add(upload.key + "_" + number + ".jpg");
            }
            data.put("thumbnailList", thumbnails);
            answer.put("data", data);
        } else if (name.equals("sendLogoImage.nhn")) {
            completed(upload).logoImage = params.get("logoImage");
            data.put("fileSize", String.valueOf(upload.video.length));
            data.put("logoImage", upload.logoImage);
            data.put("inKey", upload.key);
            data.put("videoId", "video-" + upload.key);
            answer.put("data", data);
        } else {
            throw new UploadError(404, "NOT_FOUND", "no such path");
        }
        return answer;
    }

    private static Upload completed(Upload upload) throws UploadError {
        if (upload.video == null) {
            throw new UploadError(409, "NOT_COMPLETE", "the upload is not complete");
        }
        return upload;
    }

    static Map<String, Object> error(String code, String message) {
        Map<String, String> error = new HashMap<>();
        error.put("code", code);
        error.put("errorMessage", message);
        Map<String, Object> answer = new HashMap<>();
        answer.put("resultCode", false);
        answer.put("error", error);
        return answer;
    }

    /**
     * Parts with a filename go into files, the others into params.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] headerEnd = {'\r', '\n', '\r', '\n'};
        // the body starts with "--boundary"; each part follows "\r\n", the end follows "--"
        int at = delimiter.length - 2;
        while (at + 1 < body.length && body[at] == '\r' && body[at + 1] == '\n') {
            int headersEnd = indexOf(body, headerEnd, at);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                throw new IllegalArgumentException("malformed multipart body");
            }
            String headers = new String(body, at + 2, headersEnd - at - 2, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (headers.contains("filename=\"")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
