/*
 * Runs one HttpServer, or two when the two configured ports differ, with both handlers relying on
 * the static config and store that main must fill before starting them. The handlers share the
 * temporary directory, so report can check an attachment id only if upload on this same run stored
 * a file under that id. answer sets a JSON content type on each reply it writes and then closes
 * the exchange.
 */
package com.ralvalor.report.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.report.bean.ReportResult;
import com.ralvalor.report.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the file server and the report server that the library talks to, which can't be
 * had here. It serves both on localhost at the ports of src/main/assets/report_config.json:
 * POST /upload checks the sign, stores each file part under a fresh id and answers the ids;
 * POST rs/secretmsg under reportUrl checks the appid, the signature and that each attachment is
 * a stored file, prints the report and answers a ReportResult. A failed check answers 4xx.
 */
public class StubServer {

    private static final Gson GSON = new Gson();

    private static JsonObject config;
    private static Path store;

    public static void main(String[] args) throws Exception {
        config = JsonParser.parseString(Files.readString(Path.of("src/main/assets/report_config.json"))).getAsJsonObject();
        store = Files.createTempDirectory("report-stub");
        URI fastDfs = URI.create(setting("fastDfsUrl"));
        URI report = URI.create(setting("reportUrl"));
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", fastDfs.getPort()), 0);
        HttpServer reports = report.getPort() == fastDfs.getPort() ? files
                : HttpServer.create(new InetSocketAddress("localhost", report.getPort()), 0);
        files.createContext("/upload", StubServer::upload);
        reports.createContext(report.getPath() + "rs/secretmsg", StubServer::report);
        files.start();
        if (reports != files) {
            reports.start();
        }
        System.out.println("Stub servers at " + fastDfs + " and " + report + ", storing files in " + store);
    }

    private static String setting(String key) {
        return config.get(key).getAsString();
    }

    private static void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String userId = query.get("userid");
        if (!setting("userId").equals(userId)
                || !SignUtil.hmacSha1SignReport(userId + query.get("ts"), setting("userSecret")).equals(query.get("sign"))) {
            answer(exchange, 403, "{\"error\":\"bad sign\"}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        List<Map<String, String>> results = new ArrayList<>();
        String[] parts = body.split(delimiter);
        for (int i = 1; i < parts.length - 1; i++) {
            String part = parts[i];
            int start = part.indexOf("\r\n\r\n") + 4;
            String fileid = UUID.randomUUID().toString();
            Files.write(store.resolve(fileid), part.substring(start, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("Stored " + part.substring(0, start).trim().replaceAll("\\s+", " ") + " as " + fileid);
            results.add(Map.of("fileid", fileid));
        }
        answer(exchange, results.isEmpty() ? 400 : 200, GSON.toJson(results));
    }

    private static void report(HttpExchange exchange) throws IOException {
        JsonObject entity = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String msg = entity.get("msg").getAsString();
        if (!setting("appId").equals(entity.get("appid").getAsString())
                || !SignUtil.hmacSha1SignReport(msg, setting("appKey")).equals(entity.get("signature").getAsString())) {
            answer(exchange, 403, "{\"error\":\"bad signature\"}");
            return;
        }
        for (JsonElement attachment : JsonParser.parseString(msg).getAsJsonObject()
                .getAsJsonObject("message").getAsJsonArray("attachments")) {
            if (!Files.isRegularFile(store.resolve(attachment.getAsString()))) {
                answer(exchange, 400, "{\"error\":\"unknown attachment " + attachment.getAsString() + "\"}");
                return;
            }
        }
        System.out.println("Report accepted: " + msg);
        ReportResult<String> result = new ReportResult<>();
        result.setRes("0");
        result.setValue(UUID.randomUUID().toString());
        answer(exchange, 200, GSON.toJson(result));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
