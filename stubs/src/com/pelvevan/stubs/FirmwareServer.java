/*
 * Each api.php request body is parsed as JSON. An unreadable body counts as empty, so every field
 * reads as the text null. The request is matched by its action against the names in catalog.json
 * and is accepted only if signed() rebuilds the same lowercase hex token. The answer is HTTP 200
 * with status Success or Failed. The list answer drops each firmware's file field, and the file
 * answer turns that field into a URL under the files/ path of baseUrl(). handleFile serves that
 * path by file name alone and sends 404 only when the file is missing.
 */
package com.pelvevan.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the firmware server (POST api.php and its firmware files), which can't be had here.
 * It checks each request's token as the HMAC-SHA256 of the action's sign string, serves the
 * catalog in catalog.json and the zips in files/, and keeps the log-history entries it is sent.
 * Run: FirmwareServer [port] (default 8080) from the project folder; it listens on 127.0.0.1.
 */
public class FirmwareServer {

    /** The fields each action signs, in the order the app joins them. */
    private static final String[] LIST_FIELDS = {"action", "nonce", "timestamp"};
    private static final String[] FILE_FIELDS = {"action", "id", "nonce", "timestamp"};
    private static final String[] LOG_FIELDS = {"action", "device_id", "device_type", "firmware_updated_date",
            "nonce", "phone_type", "status", "timestamp", "pelvevan_device_identity"};

    public final List<JsonObject> logHistory = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File dir;
    public final JsonObject catalog;

    public FirmwareServer(File dir, int port) throws IOException {
        this.dir = dir;
        try (Reader reader = new InputStreamReader(Files.newInputStream(new File(dir, "catalog.json").toPath()), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/api.php", this::handleApi);
        server.createContext("/app/files/", this::handleFile);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            request = new JsonObject();
        }
        String action = field(request, "action");
        JsonObject answer = new JsonObject();
        boolean success = false;
        if (action.equals(catalog.get("actionFirmwareList").getAsString()) && signed(request, LIST_FIELDS)) {
            JsonArray data = new JsonArray();
            for (JsonElement firmware : catalog.getAsJsonArray("firmwares")) {
                JsonObject item = firmware.getAsJsonObject().deepCopy();
                item.remove("file");
                data.add(item);
            }
            answer.add("data", data);
            success = true;
        } else if (action.equals(catalog.get("actionFirmwareFile").getAsString()) && signed(request, FILE_FIELDS)) {
            for (JsonElement firmware : catalog.getAsJsonArray("firmwares")) {
                JsonObject item = firmware.getAsJsonObject().deepCopy();
                if (item.get("id").getAsString().equals(field(request, "id"))) {
                    item.addProperty("filename", baseUrl() + "files/" + item.remove("file").getAsString());
                    JsonArray data = new JsonArray();
                    data.add(item);
                    answer.add("data", data);
                    success = true;
                }
            }
            if (!success) answer.addProperty("msg", "Unknown firmware id");
        } else if (action.equals(catalog.get("actionLoghistory").getAsString()) && signed(request, LOG_FIELDS)) {
            logHistory.add(request);
            System.out.println("log history: " + request);
            answer.addProperty("msg", "Logged");
            success = true;
        } else {
            answer.addProperty("msg", "Unknown action or wrong token");
        }
        answer.addProperty("status", success ? "Success" : "Failed");
        send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(new File(dir, "files"), name);
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String field(JsonObject request, String name) {
        return request.has(name) ? request.get(name).getAsString() : "null";
    }

    /** The token must be the HMAC-SHA256, keyed with the private key, of "k=v&...|password". */
    private boolean signed(JsonObject request, String[] fields) {
        StringBuilder sign = new StringBuilder();
        for (String name : fields) {
            sign.append(sign.length() == 0 ? "" : "&").append(name).append('=').append(field(request, name));
        }
        sign.append('|').append(catalog.get("password").getAsString());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(catalog.get("privateKey").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder token = new StringBuilder();
            for (byte b : mac.doFinal(sign.toString().trim().getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            return token.toString().equals(field(request, "token"));
        } catch (Exception e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        FirmwareServer server = new FirmwareServer(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Firmware server stand-in at " + server.baseUrl());
    }
}
