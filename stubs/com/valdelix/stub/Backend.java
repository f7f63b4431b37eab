/*
 * Runs a JDK HttpServer on the loopback address at a free port and answers routes matched by
 * method and path from in-memory maps and lists. It covers app and device registration, behavior
 * and training storage, a check scored as the share of the user's training samples labelled -1,
 * and per-device figures under /test. The synchronized handler keeps the request log and the
 * stored lists consistent across server threads, and samples() hands back a copy.
 */
package com.valdelix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the behavioural-authentication backend, which can't be had here. It serves the
 * SDK's endpoints (ApiManager) on 127.0.0.1 from memory and computes each answer from what it was
 * sent and has stored. The SDK reaches it through the system property valdelix.api.url.
 */
public final class Backend {

    private final HttpServer server;
    private final Map<String, String> appUids = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final List<JsonObject> behaviors = new ArrayList<>();
    private final List<JsonObject> samples = new ArrayList<>();

    /** Each request as "METHOD /path", in the order it arrived. */
    public final List<String> requests = new ArrayList<>();

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> samples() {
        return new ArrayList<>(samples);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(route);
        JsonElement body = readBody(exchange);
        JsonObject answer = new JsonObject();
        int status = 200;

        if (route.equals("GET /app")) {
            String key = query(exchange, "key");
            if (key == null || key.isEmpty()) {
                status = 400;
                answer.addProperty("message", "missing key");
            } else {
                answer.addProperty("uid", appUids.computeIfAbsent(key, k -> UUID.randomUUID().toString()));
                answer.addProperty("key", key);
            }
        } else if (route.equals("PUT /device")) {
            answer = body.getAsJsonObject();
            answer.addProperty("uid", UUID.randomUUID().toString());
            answer.addProperty("status", 1);
            devices.put(answer.get("uid").getAsString(), answer);
        } else if (route.equals("PATCH /device")) {
            answer = body.getAsJsonObject();
            if (!answer.has("uid") || !devices.containsKey(answer.get("uid").getAsString())) {
                status = 404;
                answer = message("unknown device");
            } else {
                devices.put(answer.get("uid").getAsString(), answer);
            }
        } else if (route.equals("PUT /behavior")) {
            behaviors.add(body.getAsJsonObject());
            answer = message("Stored behavior " + behaviors.size());
        } else if (route.equals("POST /train")) {
            JsonArray sent = body.getAsJsonArray();
            for (JsonElement sample : sent) {
                samples.add(sample.getAsJsonObject());
            }
            answer = message("Stored " + sent.size() + " training samples");
        } else if (route.equals("POST /check")) {
            int score = score(text(body.getAsJsonObject(), "user_id"));
            answer.addProperty("fraud", score >= 50);
            answer.addProperty("score", score);
            answer.addProperty("transaction_id", UUID.randomUUID().toString());
        } else if (route.startsWith("GET /test/")) {
            answer = message(performance(route.substring("GET /test/".length())).toString());
        } else {
            status = 404;
            answer = message("unknown endpoint");
        }

        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /**
     * The percentage of the user's stored training samples that are labelled -1 (0 with none).
     */
    private int score(String userId) {
        int total = 0;
        int negatives = 0;
        for (JsonObject sample : samples) {
            if (text(sample, "user_id").equals(userId)) {
                total++;
                if (sample.has("expected_result") && sample.get("expected_result").getAsInt() == -1) {
                    negatives++;
                }
            }
        }
        return total == 0 ? 0 : 100 * negatives / total;
    }

    /**
     * Re-scores each training sample the device sent with the check rule: label 1 is a positive,
     * -1 a negative, and a score of 50 or more predicts a negative.
     */
    private JsonObject performance(String deviceUid) {
        int trnP = 0, trnN = 0, tp = 0, fn = 0, tn = 0, fp = 0;
        float scores = 0;
        for (JsonObject sample : samples) {
            if (!text(sample, "device_uid").equals(deviceUid) || !sample.has("expected_result")) {
                continue;
            }
            int score = score(text(sample, "user_id"));
            boolean predictedNegative = score >= 50;
            scores += score / 100f;
            if (sample.get("expected_result").getAsInt() == 1) {
                trnP++;
                if (predictedNegative) fn++; else tp++;
            } else {
                trnN++;
                if (predictedNegative) tn++; else fp++;
            }
        }
        int tstP = tp + fn, tstN = tn + fp, all = tstP + tstN;
        JsonObject figures = new JsonObject();
        figures.addProperty("F1S", ratio(2 * tp, 2 * tp + fp + fn));
        figures.addProperty("FPR", ratio(fp, tstN));
        figures.addProperty("FNR", ratio(fn, tstP));
        figures.addProperty("ACC", ratio(tp + tn, all));
        figures.addProperty("SCORE", all == 0 ? 0 : scores / all);
        figures.addProperty("FN", fn);
        figures.addProperty("FP", fp);
        figures.addProperty("TP", tp);
        figures.addProperty("TN", tn);
        figures.addProperty("TrnP", trnP);
        figures.addProperty("TrnN", trnN);
        figures.addProperty("TstP", tstP);
        figures.addProperty("TstN", tstN);
        return figures;
    }

    private static float ratio(int part, int whole) {
        return whole == 0 ? 0 : (float) part / whole;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    /** Request bodies arrive gzip-compressed (ApiManager's GzipRequestInterceptor). */
    private static JsonElement readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (RuntimeException empty) {
            return new JsonObject();
        }
    }
}
