/*
 * Stand-in for the app's web service (every placeholder host the code names is this one service). Not the real
 * service: an HTTPS server on 127.0.0.1:443 (com.sun.net.httpserver) that routes by path alone, keeps its state in
 * memory seeded from a data file in stubs/data, and computes each answer from the request and that state.
 * stubs/hosts (-Djdk.net.hosts.file) points the code's host names here; the keystore made by the build
 * (-Dstandin.keystore) holds its certificate, which the JVM trusts (-Djavax.net.ssl.trustStore).
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {

    /** The data set seeded by default; stubs/data/network.json holds the network-app data set. */
    public static final String DEFAULT_DATA_FILE = "stubs/data/webservice.json";

    /**
     * Billing stand-in: decides whether a charge or pre-authorisation goes through. It answers unpaid (declined);
     * only test code replaces it.
     */
    public static volatile Predicate<Request> billingApproves = request -> false;

    /** The refusal of a request whose access token is not (or no longer) one the stand-in issued. */
    public static final String SESSION_EXPIRED = "Your session has expired. Please sign in again.";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static WebServiceStandIn running;

    /** One request as the stand-in received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** A value from the query string, else from the JSON or form body; "" when absent. */
        public String param(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            JSONObject json = json();
            if (json != null) {
                return json.isNull(name) ? "" : json.optString(name, "");
            }
            Map<String, String> form = parseQuery(body);
            return form.containsKey(name) ? form.get(name) : "";
        }

        public JSONObject json() {
            try {
                return body.trim().startsWith("{") ? new JSONObject(body) : null;
            } catch (Exception e) {
                return null;
            }
        }

        public String header(String name) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            return "";
        }
    }

    /** The answer to a path: a JSONObject, a JSONArray, or a Response for images and other bodies. */
    public interface Handler {
        Object handle(Request request, WebServiceStandIn service) throws Exception;
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** The in-memory state, seeded from the data file. Handlers read and change it under the service's lock. */
    public final JSONObject data;
    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** Access tokens issued by sign-in, each to the e-mail address it signed in. */
    public final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private HttpsServer server;

    public WebServiceStandIn(String dataFile) throws Exception {
        this.data = read(dataFile);
        StartUpPaths.register(this);
        ImagePaths.register(this);
        EquipmentPaths.register(this);
        AccountPaths.register(this);
        MemberPaths.register(this);
        AccountScreensPaths.register(this);
        MemberWashPaths.register(this);
        PurchasePaths.register(this);
    }

    /** A data set that names another under "extends" is that one with its own keys put over it. */
    private static JSONObject read(String dataFile) throws Exception {
        JSONObject read = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        if (!read.has("extends")) {
            return read;
        }
        JSONObject base = read(Paths.get(dataFile).resolveSibling(read.getString("extends")).toString());
        for (java.util.Iterator<String> keys = read.keys(); keys.hasNext(); ) {
            String key = keys.next();
            base.put(key, read.get(key));
        }
        return base;
    }

    /** A path ending in "/" answers every file directly in that folder. */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Starts the stand-in with the default data set, or restarts it fresh. */
    public static synchronized WebServiceStandIn start() throws Exception {
        return start(DEFAULT_DATA_FILE);
    }

    public static synchronized WebServiceStandIn start(String dataFile) throws Exception {
        stop();
        billingApproves = request -> false;
        running = new WebServiceStandIn(dataFile);
        running.listen();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in-keystore.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The requests received on a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Response response;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), headers, body.toString(StandardCharsets.UTF_8));
            received.add(request);
            Handler handler = handlers.get(request.path);
            if (handler == null) {
                handler = handlers.get(request.path.substring(0, request.path.lastIndexOf('/') + 1));
            }
            if (handler == null) {
                response = new Response(404, "text/plain", ("No path " + request.path).getBytes(StandardCharsets.UTF_8));
            } else {
                Object answer;
                synchronized (this) {
                    answer = handler.handle(request, this);
                }
                response = answer instanceof Response ? (Response) answer
                        : new Response(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // Helpers the path classes share.

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("error", false);
    }

    public static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", true).put("message", message);
    }

    /** An error with the message under "errorMessage" too, where the screens read it. */
    public static JSONObject refused(String message) throws Exception {
        return error(message).put("errorMessage", message);
    }

    /** The e-mail address whose access token the request's X-Beacon-Mobile-Access-Token header carries, or null. */
    public String signedInEmail(Request request) {
        return accessTokens.get(request.header("X-Beacon-Mobile-Access-Token"));
    }

    /** signedInEmail when it is the e-mail address the request names (in any case); else null. */
    public String signedInEmailAsNamed(Request request) {
        String email = signedInEmail(request);
        return email != null && email.equalsIgnoreCase(request.param("email")) ? email : null;
    }

    public JSONArray array(String name) throws Exception {
        if (!data.has(name)) {
            data.put(name, new JSONArray());
        }
        return data.getJSONArray(name);
    }

    /**
     * A new random code, a number from origin up to (not including) bound written with as many digits as bound - 1,
     * that no object of the data array holds in any of the fields.
     */
    public String newCode(int origin, int bound, String arrayName, String... fields) throws Exception {
        String format = "%0" + String.valueOf(bound - 1).length() + "d";
        while (true) {
            String code = String.format(Locale.US, format, RANDOM.nextInt(origin, bound));
            boolean held = false;
            for (String field : fields) {
                held |= find(arrayName, field, code) != null;
            }
            if (!held) {
                return code;
            }
        }
    }

    /** The first object of a data array whose field equals the value, or null. */
    public JSONObject find(String arrayName, String field, String value) throws Exception {
        JSONArray array = array(arrayName);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.optString(field).equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
