/*
 * Stand-in for the app's backend, wxApi.php at https://api.service.example/, which can't be had here.
 * It keeps its users, tokens, records and uploaded files in memory while it runs. Its TLS key is the JVM's
 * javax.net.ssl.keyStore, a key for api.service.example (the build makes one in target/api-server.p12):
 *   java -Djavax.net.ssl.keyStore=target/api-server.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *       stubs/ApiServer.java [account:password ...]     (listens on 127.0.0.1:443, which needs root)
 * Point api.service.example at this machine with a hosts file (-Djdk.net.hosts.file) to use it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Answers each GET with a stored upload (404 if none) and each other request with a JSON object of
 * status and data, where the action is the query's m and a joined by a dot. Every action first
 * rebuilds the key-sorted form fields other than sign as key=value& pairs, appends the key, and
 * must match sign by MD5. User.login maps a fresh random token to the account, and every other
 * action needs that token. The account's record starts with the three cards as "null" and status
 * "0". Upload.upload keeps the bytes under a path that a later GET serves.
 * User.authenticationSaveImg stores the card values and sets status "1", and
 * User.authenticationInfo prefixes BASE to values that are neither "null" nor start with http.
 */
public class ApiServer {

    static final String BASE = "https://api.service.example/";
    static final String[] CARDS = {"cardCredit", "cardBank", "cardSelf"};

    private final HttpsServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        start(443, args);
        System.out.println("wxApi.php stand-in on https://127.0.0.1:443");
    }

    /** Starts the stand-in with users given as "account:password". */
    public static ApiServer start(int port, String... users) throws IOException, GeneralSecurityException {
        return new ApiServer(port, users);
    }

    private ApiServer(int port, String... users) throws IOException, GeneralSecurityException {
        for (String user : users) {
            String[] pair = user.split(":", 2);
            passwords.put(pair[0], pair[1]);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] file = files.get(path);
            send(exchange, file == null ? 404 : 200, "image/jpeg", file == null ? new byte[0] : file);
            return;
        }
        Map<String, String> fields = new HashMap<>();
        byte[] upload = readFields(exchange, fields);
        Map<String, String> query = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        String action = query.get("m") + "." + query.get("a");
        send(exchange, 200, "application/json; charset=utf-8",
                answer(action, fields, upload).getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String action, Map<String, String> fields, byte[] upload) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (!field.getKey().equals("sign")) {
                signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        if (!md5(signed + "key=YOUR_SIGN_KEY").equals(fields.get("sign"))) {
            return reply("10001", quote("签名错误"));
        }
        if (action.equals("User.login")) {
            String password = passwords.get(String.valueOf(fields.get("account")));
            if (password == null || !password.equals(fields.get("password"))) {
                return reply("10002", quote("账号或密码错误"));
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, fields.get("account"));
            return reply("10000", "{\"token\":" + quote(token) + "}");
        }
        String account = tokens.get(String.valueOf(fields.get("token")));
        if (account == null) {
            return reply("10003", quote("登录过期"));
        }
        Map<String, String> record = records.computeIfAbsent(account, a -> new ConcurrentHashMap<>(
                Map.of("cardCredit", "null", "cardBank", "null", "cardSelf", "null", "status", "0")));
        switch (action) {
            case "Upload.upload":
                if (upload == null) {
                    return reply("10004", quote("没有文件"));
                }
                String path = "uploads/" + UUID.randomUUID() + ".jpg";
                files.put(path, upload);
                return reply("10000", "{\"path\":{\"original\":" + quote(path) + "}}");
            case "User.authenticationSaveImg":
                for (String card : CARDS) {
                    record.put(card, String.valueOf(fields.get(card)));
                }
                record.put("status", "1");
                return reply("10000", quote("提交成功，请等待审核"));
            case "User.authenticationInfo":
                StringBuilder data = new StringBuilder("{\"status\":" + quote(record.get("status")));
                for (String card : CARDS) {
                    String value = record.get(card);
                    boolean full = value.equals("null") || value.startsWith("http");
                    data.append(",\"").append(card).append("\":").append(quote(full ? value : BASE + value));
                }
                return reply("10000", data + "}");
            default:
                return reply("10005", quote("未知接口"));
        }
    }

    /** Reads a url-encoded or multipart form into fields; returns the bytes of a file part, if any. */
    private static byte[] readFields(HttpExchange exchange, Map<String, String> fields) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] file = null;
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int next = text.indexOf("\r\n" + boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            String headers = text.substring(start, headersEnd);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (headers.contains("filename=")) {
                file = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        return file;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String reply(String status, String data) {
        return "{\"status\":" + quote(status) + ",\"data\":" + data + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
