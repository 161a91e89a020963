// Stand-in for the guard server: a small local HTTP server for the guard API (allowAppList,
// finishTask) on 127.0.0.1, an ephemeral port. It holds a whitelist per device, read from
// stubs/guard-server/whitelists.json (null: the device has no application list), and records each
// finished task. A device it doesn't know gets code 404.
package com.ralneza.guardserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GuardServer {

    /** Device id -> the package names the server allows on it. */
    public final Map<String, List<String>> whitelists;
    /** Each finishTask received: id, t, uuid. */
    public final List<Map<String, Object>> finishedTasks = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final HttpServer server;

    public GuardServer() throws IOException {
        whitelists = gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/guard-server/whitelists.json")),
                StandardCharsets.UTF_8), new TypeToken<Map<String, List<String>>>() { }.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/allowAppList", exchange -> handle(exchange, true));
        server.createContext("/finishTask", exchange -> handle(exchange, false));
        server.start();
    }

    /** The URL to hand to the library as its "guard.baseUrl" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean allowAppList) throws IOException {
        JsonObject params = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                JsonObject.class);
        String uuid = params.get("uuid").getAsString();
        Map<String, Object> answer = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        if (!whitelists.containsKey(uuid)) {
            answer.put("code", 404);
            answer.put("msg", "unknown device " + uuid);
        } else {
            if (allowAppList && whitelists.get(uuid) != null) {
                List<Map<String, String>> applications = new ArrayList<>();
                for (String pkgName : whitelists.get(uuid)) {
                    Map<String, String> app = new HashMap<>();
                    app.put("pkgName", pkgName);
                    applications.add(app);
                }
                data.put("applications", applications);
            } else if (!allowAppList) {
                Map<String, Object> task = new LinkedHashMap<>();
                task.put("id", params.get("id").getAsString());
                task.put("t", params.get("t").getAsInt());
                task.put("uuid", uuid);
                finishedTasks.add(task);
            }
            answer.put("code", 200);
            answer.put("msg", "ok");
            answer.put("data", data);
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
