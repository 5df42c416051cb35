// Stand-in for the SDK's backend server: /user/verify, and /function/802 answering the config file.
// Runs alone on loopback: java stubs/server/BackendServer.java PORT CONFIG (PORT 0: any free one).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    public static HttpServer start(int port, String configPath) throws IOException {
        final String config = new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                    }
                }
                String path = exchange.getRequestURI().getPath();
                String reply;
                if (path.equals("/user/verify")) {
                    String uid = form.getOrDefault("useruid", "");
                    if (uid.isEmpty() || form.getOrDefault("usertoken", "").isEmpty()) {
                        reply = reply(1, (uid.isEmpty() ? "useruid" : "usertoken") + " is missing", "{}");
                    } else {
                        reply = reply(0, "ok", "{\"uid\":" + quote(uid) + ",\"token\":" + quote(UUID.randomUUID().toString()) + "}");
                    }
                } else if (path.equals("/function/802")) {
                    reply = reply(0, "ok", config);
                } else {
                    reply = reply(2, "unknown function", "{}");
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }

    private static String reply(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":" + data + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("backend on port " + server.getAddress().getPort());
    }
}
