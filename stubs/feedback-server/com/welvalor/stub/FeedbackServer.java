/*
 * Stand-in for the feedback SDK vendor's server, which can't be had here: a small in-memory HTTP
 * server (JDK com.sun.net.httpserver on 127.0.0.1) for every URL of FeedbackApi. It checks each
 * request's appid against stubs/feedback-server/apps.properties, decodes the post field with that
 * app's secret key, stores feedback, problem reports and pictures, pages the lists, serves the
 * problem types of stubs/feedback-server/problem-types.txt and the uploaded pictures, and answers
 * in the envelope {"code": 200, "msg": ..., "data": ...}.
 * Runs reach it through the JVM proxy setting: see pointAt.
 */
package com.welvalor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackServer {

    public static final String APPS_FILE = "stubs/feedback-server/apps.properties";
    public static final String PROBLEM_TYPES_FILE = "stubs/feedback-server/problem-types.txt";
    private static final String IMAGE_PATH = "/feedback/image/";

    private final Properties apps = new Properties();
    private JSONArray problemTypes;
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> problems = new ArrayList<>();
    private final List<JSONObject> uploads = new ArrayList<>();
    private final Map<String, Part> images = new HashMap<>();
    private int lastId;
    private HttpServer server;

    /** A multipart file: its name, type and bytes. */
    private static class Part {
        String filename;
        String type;
        byte[] bytes;
    }

    /** Reads the data files and starts listening on 127.0.0.1; returns the port. */
    public int start() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(APPS_FILE), StandardCharsets.UTF_8)) {
            apps.load(reader);
        }
        problemTypes = new JSONArray();
        for (String line : Files.readAllLines(Paths.get(PROBLEM_TYPES_FILE), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                try {
                    problemTypes.put(new JSONObject().put("id", Integer.parseInt(line.substring(0, eq).trim()))
                            .put("name", line.substring(eq + 1).trim()));
                } catch (JSONException e) {
                    throw new IOException(PROBLEM_TYPES_FILE + ": " + line, e);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Points this JVM's runs at a server on the port: EnvSwitcher's setting picks env for the
     * project "feedback_sdk" (FeedbackApi reads it once, when it loads: call this before), and the
     * HTTP proxy setting sends that env's host names here.
     */
    public static void pointAt(int port, String env) {
        System.setProperty("envswitcher.feedback_sdk", env);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Feedback stored by /feedback/add: each the decoded post plus appid, platform, sdk_version,
     * id, time, reply and is_help.
     */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Problem reports stored by /FeedbackProblem/addFeedback, as feedback(). */
    public synchronized List<JSONObject> problems() {
        return new ArrayList<>(problems);
    }

    /** Pictures stored by /feedback/uploadImage: the decoded post plus appid, filename, size, url. */
    public synchronized List<JSONObject> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Stores a record as /feedback/add (or, for a problem, /FeedbackProblem/addFeedback) does. */
    public synchronized JSONObject store(boolean problem, JSONObject sent) throws JSONException {
        JSONObject record = new JSONObject(sent.toString());
        record.put("id", String.valueOf(++lastId));
        record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        record.put("reply", record.optString("reply"));
        record.put("is_help", record.optInt("is_help"));
        (problem ? problems : feedback).add(record);
        return record;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(IMAGE_PATH)) {
                Part image;
                synchronized (this) {
                    image = images.get(path.substring(IMAGE_PATH.length()));
                }
                if (image == null) {
                    send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, image.type, image.bytes);
                }
                return;
            }
            Map<String, String> form = new HashMap<>();
            Map<String, Part> files = new HashMap<>();
            readForm(exchange, form, files);
            JSONObject reply = answer(path, form, files, exchange.getRequestHeaders().getFirst("Host"));
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> form, Map<String, Part> files,
                                           String host) throws JSONException {
        String appId = form.get("appid");
        String secretKey = appId == null ? null : apps.getProperty(appId);
        if (secretKey == null) {
            return envelope(400, "unknown appid: " + appId, null);
        }
        JSONObject post = decode(form.get("post"), secretKey);
        if (post == null) {
            return envelope(400, "post does not decode with the app's secret key", null);
        }
        post.put("appid", appId);
        post.put("platform", form.containsKey("platform") ? form.get("platform") : "");
        post.put("sdk_version", form.containsKey("sdk_version") ? form.get("sdk_version") : "");
        String mobileId = post.optString("mobileid");
        String passId = post.optString("passid");
        List<JSONObject> mine = new ArrayList<>();
        switch (path) {
            case "/feedback/add":
            case "/FeedbackProblem/addFeedback":
                JSONObject record = store(path.startsWith("/FeedbackProblem"), post);
                return envelope(200, "ok", new JSONObject().put("id", record.getString("id")));
            case "/feedback/list":
            case "/feedback/list/my":
                for (JSONObject r : feedback) {
                    if (appId.equals(r.optString("appid"))
                            && (path.equals("/feedback/list") || mobileId.equals(r.optString("mobileid")))) {
                        mine.add(0, r);
                    }
                }
                return page(mine, post);
            case "/FeedbackProblem/List":
                for (JSONObject r : problems) {
                    if (appId.equals(r.optString("appid")) && (mobileId.equals(r.optString("mobileid"))
                            || !passId.isEmpty() && passId.equals(r.optString("passid")))) {
                        mine.add(0, r);
                    }
                }
                return page(mine, post);
            case "/feedback/uploadImage":
                Part big = files.get("big");
                if (big == null) {
                    return envelope(400, "no file big", null);
                }
                String dot = big.filename.lastIndexOf('.') < 0 ? ""
                        : big.filename.substring(big.filename.lastIndexOf('.')).toLowerCase(Locale.US);
                String name = (++lastId) + dot;
                images.put(name, big);
                String url = "http://" + host + IMAGE_PATH + name;
                uploads.add(post.put("filename", big.filename).put("size", big.bytes.length).put("url", url));
                return envelope(200, "ok", url);
            case "/FeedbackProblem/GetProblemTypeList":
                return envelope(200, "ok", problemTypes);
            case "/FeedbackProblem/UpdateStatus":
                for (JSONObject r : problems) {
                    if (appId.equals(r.optString("appid")) && r.getString("id").equals(post.optString("id"))) {
                        r.put("is_help", post.getInt("isHelp"));
                        return envelope(200, "ok", new JSONObject().put("id", r.getString("id"))
                                .put("is_help", r.getInt("is_help")));
                    }
                }
                return envelope(404, "no problem report with id " + post.optString("id"), null);
            default:
                return envelope(404, "no such URL: " + path, null);
        }
    }

    /** reqnum records from startindex; next is the start of the following page, 0 when none is left. */
    private static JSONObject page(List<JSONObject> records, JSONObject post) throws JSONException {
        int start = Integer.parseInt(post.optString("startindex", "0"));
        int count = Integer.parseInt(post.optString("reqnum", "10"));
        JSONArray list = new JSONArray();
        for (int i = start; i < records.size() && i < start + count; i++) {
            JSONObject r = records.get(i);
            list.put(new JSONObject().put("id", r.getString("id")).put("content", r.optString("feedback"))
                    .put("contact", r.optString("contact")).put("reply", r.optString("reply"))
                    .put("time", r.getString("time")).put("img_ids", r.optString("img_ids"))
                    .put("problem_type_id", r.optInt("problem_type_id")).put("is_help", r.optInt("is_help")));
        }
        int next = start + count < records.size() ? start + count : 0;
        return envelope(200, "ok", new JSONObject().put("list", list).put("next", next));
    }

    private static JSONObject envelope(int code, String msg, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data == null ? JSONObject.NULL : data);
    }

    /** The inverse of the SDK's encoding: Base64, then XOR with the key's UTF-8 bytes; null if it is no JSON object. */
    static JSONObject decode(String post, String secretKey) {
        if (post == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(post.trim());
            byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** Fills form and files from a url-encoded or multipart/form-data body. */
    private static void readForm(HttpExchange exchange, Map<String, String> form, Map<String, Part> files)
            throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            String boundary = "--" + param(type, "boundary");
            // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
            for (String piece : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = piece.indexOf("\r\n\r\n");
                if (split < 0 || !piece.endsWith("\r\n")) {
                    continue;
                }
                String head = piece.substring(0, split);
                byte[] content = piece.substring(split + 4, piece.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Part part = new Part();
                part.filename = param(head, "filename");
                if (part.filename == null) {
                    form.put(param(head, "name"), new String(content, StandardCharsets.UTF_8));
                } else {
                    Matcher partType = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                    part.type = partType.find() ? partType.group(1).trim() : "application/octet-stream";
                    part.bytes = content;
                    files.put(param(head, "name"), part);
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    /** A header parameter such as name="big" or boundary=xyz. */
    private static String param(String header, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
