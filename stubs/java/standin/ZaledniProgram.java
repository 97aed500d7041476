/*
 * Stand-in for "Zaledni program", the app's backend (the local desktop service on port 19000 and
 * the global service), which is not available here. It answers exactly the calls the app makes,
 * on 127.0.0.1 only: UDP discovery, /api/version/, /api/sqlserver/, /api/mobile/version/,
 * /api/login, /api/refresh and /api/dll/... (logout, session/isactive, time, GetMize, SetMiza).
 * Credentials are checked against its own users and companies; tokens, sessions and the tables'
 * state are real state. Start it alone with ZaledniProgram.main, or in-process with start().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class ZaledniProgram {

    public static final String DISCOVERY_REQUEST = "VALRINIA_NEXT_DISCOVER";
    public static final String DISCOVERY_ANSWER = "VALRINIA_NEXT_SERVICE ";

    /** What GET /api/version/, /api/sqlserver/ and /api/mobile/version/ answer. */
    public volatile String version = "1.1.0.3";
    public volatile String sqlServer = "localhost\\SQLEXPRESS";
    public volatile String newestAppVersion = "0.7.29";
    public volatile long tokenLifetimeSeconds = 3600;
    /** The last text that POST /api/dll/time received. */
    public volatile String lastTime;

    /** User name to password, and company tax number to company password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final Map<String, String> companies = new ConcurrentHashMap<>();
    public final List<Table> tables = new ArrayList<>();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer http;
    private final DatagramSocket discovery;

    public static class Table {
        public int index;
        public String name;
        public String tag;
        public String status;

        Table(int index, String name, String tag) {
            this.index = index;
            this.name = name;
            this.tag = tag;
            this.status = "Free";
        }
    }

    /** A login: open until logout; global when it came with a company. */
    public static class Session {
        public final String user;
        public final boolean global;
        public volatile boolean open = true;
        public volatile Integer table;

        Session(String user, boolean global) {
            this.user = user;
            this.global = global;
        }
    }

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    /** Port 0 takes a free port. Seeds the user demo/demo, company 12345678/podjetje, six tables and VSTL. */
    public ZaledniProgram(int httpPort, int discoveryPort) throws IOException {
        users.put("demo", "demo");
        companies.put("12345678", "podjetje");
        tables.add(new Table(0, "VSTL", "VSTL"));
        for (int i = 1; i <= 6; i++) {
            tables.add(new Table(i, "Miza " + i, "T"));
        }

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        discovery = new DatagramSocket(new InetSocketAddress(loopback, discoveryPort));
    }

    public ZaledniProgram start() {
        http.start();
        Thread answering = new Thread(this::answerDiscovery, "discovery");
        answering.setDaemon(true);
        answering.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        discovery.close();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getDiscoveryPort() {
        return discovery.getLocalPort();
    }

    /** The session of a token, or null. */
    public Session session(String token) {
        return sessions.get(token);
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[256];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                if (new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII).equals(DISCOVERY_REQUEST)) {
                    byte[] answer = (DISCOVERY_ANSWER + getHttpPort()).getBytes(StandardCharsets.US_ASCII);
                    discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = route(exchange.getRequestURI().getPath(), body(exchange), exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Reply reply) {
            status = reply.status;
            answer = reply.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String path, String body, String authorization) throws Reply {
        switch (path) {
            case "/api/version/":
                return version;
            case "/api/sqlserver/":
                return sqlServer;
            case "/api/mobile/version/":
                return newestAppVersion;
            case "/api/login":
                return login(json(body));
            case "/api/refresh":
                return refresh(token(authorization));
        }

        String token = token(authorization);
        Session session = sessions.get(token);
        if (session == null) throw new Reply(401, "Seja ne obstaja");
        if (path.equals("/api/dll/session/isactive")) return String.valueOf(session.open);
        if (!session.open) throw new Reply(401, "Seja je zaprta");

        switch (path) {
            case "/api/dll/logout":
                session.open = false;
                return "true";
            case "/api/dll/time":
                lastTime = text(json(body), "Content", "");
                return "";
            case "/api/dll/GetMize":
                synchronized (tables) {
                    return gson.toJson(tables);
                }
            case "/api/dll/SetMiza":
                return setMiza(session, json(body));
        }
        throw new Reply(404, "Neznana metoda " + path);
    }

    private String login(JsonObject login) throws Reply {
        String user = text(login, "username");
        String password = text(login, "password");
        if (user == null || password == null) throw new Reply(400, "Manjka uporabniško ime ali geslo");

        String tax = text(login, "companyTaxNumber");
        if (tax != null && !text(login, "companyPassword", "").equals(companies.get(tax))) {
            throw new Reply(401, "Napačna davčna številka ali geslo podjetja");
        }
        if (!password.equals(users.get(user))) throw new Reply(401, "Napačno uporabniško ime ali geslo");

        return newToken(new Session(user, tax != null));
    }

    private String refresh(String token) throws Reply {
        Session session = sessions.get(token);
        if (session == null || !session.open) throw new Reply(401, "Žeton ni veljaven");
        sessions.remove(token);
        return newToken(session);
    }

    private String newToken(Session session) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);

        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", tokenLifetimeSeconds);
        if (session.global) answer.addProperty("refresh_token", UUID.randomUUID().toString());
        return answer.toString();
    }

    /** {"index": n} from a table button, or {"number": "text"} as the user typed it. */
    private String setMiza(Session session, JsonObject request) throws Reply {
        int index;
        try {
            index = request.has("index") ? request.get("index").getAsInt() : Integer.parseInt(text(request, "number", "").trim());
        } catch (NumberFormatException e) {
            throw new Reply(400, "Številka mize ni veljavna");
        }
        synchronized (tables) {
            for (Table table : tables) {
                if (table.index == index && !"VSTL".equals(table.tag)) {
                    table.status = "Active";
                    session.table = index;
                    return gson.toJson(table);
                }
            }
        }
        throw new Reply(400, "Miza " + index + " ne obstaja");
    }

    private static String token(String authorization) {
        return authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
    }

    private static JsonObject json(String body) throws Reply {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Reply(400, "Zahteva ni veljaven JSON");
        }
    }

    private static String text(JsonObject object, String name) {
        return text(object, name, null);
    }

    private static String text(JsonObject object, String name, String fallback) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : fallback;
    }

    /** The request body; a UTF-16 body with its byte order mark (how the app sends the time) is read as such. */
    private static String body(HttpExchange exchange) throws IOException {
        byte[] bytes = IOUtils.toByteArray(exchange.getRequestBody());
        boolean utf16 = bytes.length >= 2 && ((bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE));
        return new String(bytes, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }

    /** Arguments: the HTTP port and the discovery (UDP) port, both 19000 when left out. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19000;
        int discoveryPort = args.length > 1 ? Integer.parseInt(args[1]) : port;
        ZaledniProgram backend = new ZaledniProgram(port, discoveryPort).start();
        System.out.println("Zaledni program (stand-in) on http://127.0.0.1:" + backend.getHttpPort()
                + ", discovery on udp 127.0.0.1:" + backend.getDiscoveryPort() + "; user demo/demo, company 12345678/podjetje");
    }
}
