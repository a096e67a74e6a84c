/*
 * Stand-in for the web service the app signs in to (a sign-in service is not rebuilt here).
 * JDK only; its users are read from stubs/users.txt. Start from the project root:
 *     java stubs/ServiceStandIn.java [port]        (port 8765 by default, as in url_service)
 * POST /login/token/security-image (ac, u, d)  -> {"image": URL of the user's image} or {"error"}
 * POST /login/token (ac, u, p, d)               -> {"token": fresh token} or {"error"}
 * GET  /images/<ID>.png                          -> the user's security image
 * GET  /login with a valid X-AUTH-TOKEN header   -> the portal page, else 401
 * GET  /logout with X-AUTH-TOKEN                 -> ends that token
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceStandIn {
    /** The app code the app sends as "ac" (string resource ac). */
    static final String APP_CODE = "app-movil-android";
    static final Path DIR = Path.of("stubs");
    static final Map<String, String[]> USERS = new HashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("users.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] user = line.split(";");
                USERS.put(user[0], user);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login/token/security-image", ServiceStandIn::securityImage);
        server.createContext("/login/token", ServiceStandIn::token);
        server.createContext("/images/", ServiceStandIn::image);
        server.createContext("/login", ServiceStandIn::portal);
        server.createContext("/logout", ServiceStandIn::logout);
        server.start();
        System.out.println("Service stand-in on http://127.0.0.1:" + port);
    }

    static void securityImage(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String[] user = USERS.get(form.getOrDefault("u", ""));
        if (!APP_CODE.equals(form.get("ac"))) {
            send(ex, 403, error("Aplicación no autorizada"));
        } else if (user == null) {
            send(ex, 404, error("Usuario no registrado"));
        } else {
            String host = ex.getRequestHeaders().getFirst("Host");
            send(ex, 200, "{\"image\": \"http://" + host + "/images/" + user[0] + ".png\"}");
        }
    }

    static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String[] user = USERS.get(form.getOrDefault("u", ""));
        if (!APP_CODE.equals(form.get("ac"))) {
            send(ex, 403, error("Aplicación no autorizada"));
        } else if (user == null || !user[1].equals(form.get("p"))) {
            send(ex, 401, error("Cédula o contraseña incorrecta"));
        } else {
            byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            TOKENS.put(token, user[0]);
            send(ex, 200, "{\"token\": \"" + token + "\"}");
        }
    }

    static void image(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/images/".length()).replace(".png", "");
        String[] user = USERS.get(id);
        if (user == null) {
            send(ex, 404, error("Imagen no encontrada"));
            return;
        }
        byte[] png = Files.readAllBytes(DIR.resolve(user[2]));
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    static void portal(HttpExchange ex) throws IOException {
        String user = TOKENS.get(String.valueOf(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN")));
        if (user == null) {
            send(ex, 401, "<html><body>Sesión no válida</body></html>");
        } else {
            send(ex, 200, "<html><body><h1>Portal</h1><p>" + user + "</p><a href=\"/logout\">Salir</a></body></html>");
        }
    }

    static void logout(HttpExchange ex) throws IOException {
        TOKENS.remove(String.valueOf(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN")));
        send(ex, 200, "<html><body>Sesión cerrada</body></html>");
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String error(String text) {
        return "{\"error\": \"" + text + "\"}";
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("{") ? "application/json" : "text/html";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
