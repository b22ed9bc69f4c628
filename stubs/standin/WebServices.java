// Stand-in for the web services the app calls by name, which can't be had here: Baidu translate,
// the Microsoft speech token and text-to-speech services, and the device binding service behind
// web.ARequest. One server on this machine, HTTPS on 443 (the keystore the build makes) and HTTP
// on 80; stubs/hosts points the services' host names here. Every answer is computed from its request.
package standin;

import com.google.gson.Gson;
import com.melvilor.basemodel.utils.Md5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every path from one handler on loopback HTTPS port 443 and HTTP port 80, routing by path
 * to a fake translator, token issuer, speech synthesizer and a device link and heartbeat pair.
 * Unknown paths get 404 and a RuntimeException gets 400. Tokens from issueToken and codes from
 * link go into shared sets that speak and heart check, so those calls must come first.
 */
public class WebServices {
    /** The secret the app signs translate requests with (its placeholder key). */
    static final String BAIDU_SECRET = "YOUR_BAIDU_SECRET_KEY";
    private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> SESSIONS = Collections.synchronizedSet(new HashSet<>());
    private static boolean started;

    /** Starts the server once per JVM; the keystore is the one the build made (javax.net.ssl.trustStore). */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            serve(https);
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        } catch (BindException alreadyServing) {
            // another test sandbox of this JVM started it
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpServer server) {
        server.createContext("/", WebServices::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        try {
            switch (path) {
                case "/api/trans/vip/translate":
                    json(exchange, 200, translate(query(exchange.getRequestURI().getRawQuery())));
                    break;
                case "/sts/v1.0/issueToken":
                    issueToken(exchange);
                    break;
                case "/cognitiveservices/v1":
                    speak(exchange, new String(body, StandardCharsets.UTF_8));
                    break;
                case "/link":
                    json(exchange, 200, link(query(new String(body, StandardCharsets.UTF_8))));
                    break;
                case "/heart":
                    json(exchange, 200, heart(query(new String(body, StandardCharsets.UTF_8))));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> translate(Map<String, String> q) {
        Map<String, Object> reply = new LinkedHashMap<>();
        String text = q.get("q");
        String sign = Md5.getMD5(q.get("appid") + text + q.get("salt") + BAIDU_SECRET);
        if (text == null || !sign.equalsIgnoreCase(q.get("sign"))) {
            reply.put("error_code", "54001");
            reply.put("error_msg", "Invalid Sign");
            return reply;
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("src", text);
        // The real translate service returns translated text here, but this stub only prefixes the
        // target code, so "hello" to "zh" gives "[zh] hello".
        result.put("dst", "[" + q.get("to") + "] " + text);
        reply.put("from", q.get("from"));
        reply.put("to", q.get("to"));
        reply.put("trans_result", Collections.singletonList(result));
        return reply;
    }

    private static void issueToken(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        // Any non-empty key is accepted, unlike Azure, which rejects a key not valid for the
        // resource.
        if (key == null || key.isEmpty()) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        // This random token is never expired here, while Azure tokens last ten minutes.
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        send(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
    }

    private static void speak(HttpExchange exchange, String ssml) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !TOKENS.contains(auth.replace("Bearer ", ""))) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        Matcher voice = Pattern.compile("<voice[^>]*>(.*)</voice>", Pattern.DOTALL).matcher(ssml);
        // The requested output format is ignored and the body is tone PCM with no WAV header
        // despite the audio/x-wav type, while Azure returns speech in the requested format.
        send(exchange, 200, "audio/x-wav", tts(voice.find() ? voice.group(1).trim() : ""));
    }

    /** Raw 16 kHz 16-bit mono PCM: 62.5 ms of tone per character, its pitch set by the character. */
    static byte[] tts(String text) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            double hz = 200 + text.charAt(i) % 600;
            for (int n = 0; n < 1000; n++) {
                int s = (int) (8000 * Math.sin(2 * Math.PI * hz * n / 16000));
                pcm.write(s);
                pcm.write(s >> 8);
            }
        }
        return pcm.toByteArray();
    }

    static Map<String, Object> link(Map<String, String> form) {
        Map<String, Object> reply = new LinkedHashMap<>();
        String ids = form.getOrDefault("ids", "");
        if (ids.isEmpty()) {
            reply.put("code", 404);
            reply.put("message", "no device");
            reply.put("data", "");
            return reply;
        }
        String code = Md5.getMD5(form.get("phoneId") + "|" + ids).substring(0, 12);
        SESSIONS.add(code + "_" + ids);
        reply.put("code", 200);
        reply.put("message", "ok");
        reply.put("data", code);
        return reply;
    }

    static Map<String, Object> heart(Map<String, String> form) {
        Map<String, Object> reply = new LinkedHashMap<>();
        boolean known = SESSIONS.contains(form.get("key"));
        reply.put("code", known ? 200 : 401);
        reply.put("message", known ? "ok" : "unknown session");
        reply.put("data", form.getOrDefault("time", ""));
        return reply;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, int status, Object reply) throws IOException {
        send(exchange, status, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
