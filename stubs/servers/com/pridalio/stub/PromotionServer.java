// Stand-in for the analytics SDK's promotion server (polling, execution reports, icon promotion, campaign events, images).
package com.pridalio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A promotion server on loopback, seeded from a campaign data file (promotions, rewards and icon
 * promotions of each app, and the images as base64). "{base}" in a value stands for this server's
 * address.
 * POST /promotion  a poll: the app's promotions and rewards modified after lastModifiedTime
 * POST /icon       the app's icon promotions
 * POST /exec       records an execution report
 * POST /log        records a campaign event
 * GET  /images/n   the image's bytes
 * GET  /ip         the caller's address
 */
public class PromotionServer {
    final HttpServer mServer;
    final int mUserType;
    final Map<Integer, JsonObject> mPromotions = new LinkedHashMap<>();
    final Map<String, byte[]> mImages = new HashMap<>();
    final Map<String, List<JsonObject>> mRecords = new HashMap<>();

    public PromotionServer(String dataFile, int port) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        mUserType = data.get("userType").getAsInt();
        for (JsonElement promotion : data.getAsJsonArray("promotions")) {
            putPromotion(promotion.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> image : data.getAsJsonObject("images").entrySet()) {
            mImages.put(image.getKey(), Base64.getDecoder().decode(image.getValue().getAsString()));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Adds the entry, or replaces the one with its promoId.
     */
    public synchronized void putPromotion(JsonObject promotion) {
        mPromotions.put(promotion.get("promoId").getAsInt(), promotion);
    }

    /**
     * A copy of the entry with that promoId.
     */
    public synchronized JsonObject promotion(int promoId) {
        return mPromotions.get(promoId).deepCopy();
    }

    /**
     * The bodies received on that path so far.
     */
    public synchronized List<JsonObject> records(String path) {
        return new ArrayList<>(mRecords.getOrDefault(path, new ArrayList<>()));
    }

    /**
     * Waits (up to 10 s) until count bodies have come on that path, and returns them.
     */
    public synchronized List<JsonObject> await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (records(path).size() < count && System.currentTimeMillis() < end) {
            wait(50);
        }
        return records(path);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (path.startsWith("/images/")) {
            byte[] image = mImages.get(path.substring("/images/".length()));
            send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "application/octet-stream");
            return;
        }
        if (path.equals("/ip")) {
            send(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/promotion") || path.equals("/icon") || path.equals("/exec") || path.equals("/log"))) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, new byte[0], "text/plain");
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (this) {
            if (path.equals("/promotion") || path.equals("/icon")) {
                answer.addProperty("userType", mUserType);
                answer.add("promotionList", list(request, path.equals("/icon")));
            } else {
                JsonObject header = new JsonObject();
                header.addProperty("isSuccessful", true);
                answer.add("header", header);
            }
            mRecords.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
            notifyAll();
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * The app's icon promotions, or its other entries modified after the request's lastModifiedTime.
     */
    JsonArray list(JsonObject request, boolean icons) {
        String appId = request.has("appId") ? request.get("appId").getAsString() : "";
        long since = request.has("lastModifiedTime") ? request.get("lastModifiedTime").getAsLong() : 0;
        JsonArray list = new JsonArray();
        for (JsonObject promotion : mPromotions.values()) {
            boolean icon = "icon".equals(promotion.get("impressionType").getAsString());
            if (appId.equals(promotion.get("appId").getAsString()) && icon == icons
                    && (icons || promotion.get("modifiedTime").getAsLong() > since)) {
                list.add(JsonParser.parseString(promotion.toString().replace("{base}", url(""))));
            }
        }
        return list;
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the server alone: PromotionServer [dataFile [port]] (port 8089 by default, the SDK's
     * default host).
     */
    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 0 ? args[0] : "stubs/servers/promotion-campaigns.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        PromotionServer server = new PromotionServer(dataFile, port);
        System.out.println("Promotion server on " + server.url("/"));
    }
}
