// Stand-in for the IoT platform server and its MQTT broker (they can't be had here): an HTTPS
// server on port 443 answering exactly the calls the app makes, from the data file
// stubs/platform/data.json, and a Moquette broker with TLS on port 31983. Both check the
// platform's credentials, "<user>/<tenant>" and the user's password.
// Run: PlatformServer <data.json> <server.p12>; stubs/hosts points the app's host names here.
package com.brimevex.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    /**
     * Only this one tenant is known here, so a login naming any other tenant is refused, while the
     * platform itself serves many tenants.
     */
    static final String TENANT = "metalsarta";
    private static final String ENTITIES = "/amtech/things/entities/";
    private static final String OBSERVERS = "/amtech/observersexec/amtech/";
    private static final String USERS = "/amtech/system/accesscontrol/users/";
    private static final String PHOTOS = "/amtech/static/amtech/things/entities/";
    private static final String PASSWORD = "changeit";

    private final ObjectMapper json = new ObjectMapper();
    private final Path dataDir;
    private final Map<String, JsonNode> users = new HashMap<>();
    /** Every entity by its "@id", which is ENTITIES + type + "/" + name. */
    private final Map<String, ObjectNode> entities = Collections.synchronizedMap(new LinkedHashMap<>());

    PlatformServer(Path dataFile) throws IOException {
        dataDir = dataFile.getParent();
        // Dates may be written relative to the day the server starts: {today+3}, {today-1}.
        Matcher m = Pattern.compile("\\{today([+-]\\d+)\\}").matcher(Files.readString(dataFile));
        StringBuilder text = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(text, LocalDate.now().plusDays(Long.parseLong(m.group(1))).toString());
        }
        m.appendTail(text);
        JsonNode data = json.readTree(text.toString());
        for (JsonNode user : data.get("users")) {
            users.put(user.get("_name").asText(), user);
        }
        for (JsonNode entity : data.get("entities")) {
            entities.put(entity.get("@id").asText(), (ObjectNode) entity);
        }
    }

    public static void main(String[] args) throws Exception {
        PlatformServer platform = new PlatformServer(Paths.get(args[0]));
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        ssl.init(keys.getKeyManagers(), null, null);

        // Only the loopback address is served, unlike the real platform, which is reached over the
        // network.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", platform::handle);
        https.start();

        Properties mqtt = new Properties();
        mqtt.setProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
        mqtt.setProperty("port", "disabled");
        mqtt.setProperty("ssl_port", "31983");
        mqtt.setProperty("jks_path", args[1]);
        mqtt.setProperty("key_store_type", "pkcs12");
        mqtt.setProperty("key_store_password", PASSWORD);
        mqtt.setProperty("key_manager_password", PASSWORD);
        mqtt.setProperty("allow_anonymous", "false");
        mqtt.setProperty("persistence_enabled", "false");
        new Server().startServer(new MemoryConfig(mqtt), null, null,
                (clientId, user, password) -> password != null && platform.validLogin(user, new String(password, StandardCharsets.UTF_8)),
                null);
        System.out.println("platform replacement: HTTPS on 443, MQTT over TLS on 31983");
    }

    /** A login is "user/tenant" with the user's password. */
    boolean validLogin(String login, String password) {
        if (login == null || !login.endsWith("/" + TENANT)) {
            return false;
        }
        JsonNode user = users.get(login.substring(0, login.length() - TENANT.length() - 1));
        return user != null && user.get("password").asText().equals(password);
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon > 0 && validLogin(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                send(exchange, 401, error("wrong user, tenant or password"));
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("PUT") && (path.equals("/amtech") || path.equals("/api"))) {
                send(exchange, 200, update((ObjectNode) json.readTree(exchange.getRequestBody())));
            } else if (method.equals("GET") && path.startsWith(USERS)) {
                JsonNode user = users.get(path.substring(USERS.length()));
                if (user == null) {
                    send(exchange, 404, error("no such user"));
                } else {
                    ObjectNode answer = json.createObjectNode();
                    answer.put("_name", user.get("_name").asText());
                    answer.put("@id", path);
                    answer.set("role", user.get("role"));
                    send(exchange, 200, answer);
                }
            } else if (method.equals("GET") && path.startsWith(PHOTOS) && path.endsWith("/Photo")) {
                photo(exchange, ENTITIES + path.substring(PHOTOS.length(), path.length() - "/Photo".length()));
            } else if (method.equals("GET") && path.startsWith(OBSERVERS)) {
                observer(exchange, path.substring(path.lastIndexOf('/') + 1), query(exchange));
            } else if (method.equals("GET") && path.startsWith(ENTITIES)) {
                entities(exchange, path.substring(ENTITIES.length()).split("/"));
            } else {
                send(exchange, 404, error("no such resource"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(e.toString()));
        }
    }

    /** GET {type}, {type}/{name} and Brimevex_Event/{name}/Assets. */
    private void entities(HttpExchange exchange, String[] parts) throws IOException {
        if (parts.length == 1) {
            send(exchange, 200, collection(ofType(parts[0])));
            return;
        }
        ObjectNode entity = entities.get(ENTITIES + parts[0] + "/" + parts[1]);
        if (entity == null) {
            send(exchange, 404, error("no such entity"));
        } else if (parts.length == 2) {
            send(exchange, 200, entity);
        } else if (parts.length == 3 && parts[2].equals("Assets")) {
            String eventId = entity.get("Event_id").asText();
            List<JsonNode> assets = new ArrayList<>();
            for (ObjectNode asset : ofType("Brimevex_Asset")) {
                if (eventId.equals(asset.path("ASSIGNED_EVENT").asText())) {
                    assets.add(asset);
                }
            }
            send(exchange, 200, collection(assets));
        } else {
            send(exchange, 404, error("no such resource"));
        }
    }

    private void observer(HttpExchange exchange, String observer, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        if (observer.equals("Search_Events")) {
            String assignedTo = json.readTree(query.get("observation")).path("assigned_to").asText();
            for (ObjectNode event : ofType("Brimevex_Event")) {
                if (assignedTo.equals(event.path("assigned_to").asText())) {
                    found.add(event);
                }
            }
        } else if (observer.equals("Get_Proximity_Geofences")) {
            // {"wkt":"CIRCLE(lon lat,radius)"}, the radius in kilometres
            String wkt = json.readTree(query.get("locationParameter")).path("wkt").asText();
            String[] circle = wkt.substring(wkt.indexOf('(') + 1, wkt.lastIndexOf(')')).split("[ ,]+");
            double lon = Double.parseDouble(circle[0]);
            double lat = Double.parseDouble(circle[1]);
            double radius = Double.parseDouble(circle[2]);
            for (ObjectNode geofence : ofType("geofence")) {
                if (Geo.near(geofence.path("location").asText(), lon, lat, radius)) {
                    found.add(geofence);
                }
            }
        } else {
            send(exchange, 404, error("no such observer"));
            return;
        }
        ObjectNode member = json.createObjectNode();
        member.set("entities", json.valueToTree(found));
        ObjectNode results = json.createObjectNode();
        results.set("members", json.createArrayNode().add(member));
        ObjectNode answer = json.createObjectNode();
        answer.put("success", true);
        answer.set("queriesresults", results);
        send(exchange, 200, answer);
    }

    private void photo(HttpExchange exchange, String entityId) throws IOException {
        ObjectNode entity = entities.get(entityId);
        if (entity == null || !entity.hasNonNull("Photo")) {
            send(exchange, 404, error("no photo"));
            return;
        }
        byte[] image = Files.readAllBytes(dataDir.resolve(entity.get("Photo").asText()));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    /** Merges the body into the entity its "@id" names. */
    ObjectNode update(ObjectNode body) {
        ObjectNode entity = entities.get(body.path("@id").asText());
        if (entity == null) {
            return error("no entity " + body.path("@id").asText());
        }
        synchronized (entity) {
            // Changes live only in memory and are never written back to the data file, so they are
            // lost when the server stops, unlike on the platform, which stores them.
            entity.setAll(body);
        }
        ObjectNode answer = json.createObjectNode();
        answer.put("success", true);
        return answer;
    }

    private List<ObjectNode> ofType(String type) {
        List<ObjectNode> found = new ArrayList<>();
        synchronized (entities) {
            for (Map.Entry<String, ObjectNode> entry : entities.entrySet()) {
                if (entry.getKey().startsWith(ENTITIES + type + "/")) {
                    found.add(entry.getValue());
                }
            }
        }
        return found;
    }

    private ObjectNode collection(List<? extends JsonNode> members) {
        ObjectNode answer = json.createObjectNode();
        ArrayNode array = answer.putArray("members");
        array.addAll(members);
        return answer;
    }

    private ObjectNode error(String message) {
        ObjectNode answer = json.createObjectNode();
        answer.put("success", false);
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
