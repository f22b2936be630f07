/* Stand-in for a Zmote, the Wi-Fi IR blaster, and for the Zmote cloud that lists a user's
 * blasters (neither can be had here). One HTTP server on 127.0.0.1 plays both: it registers
 * clients, lists itself as their one connected blaster, gives its UUID, and prints each IR code
 * it is asked to send. Start it with: java stubs/zmote/ZmoteServer.java [port] */
package zmote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clients call /register, pass the returned _id and secret to /widgets to get a list holding this
 * server's address, read the UUID from /uuid, then post sendir commands to /v2/ plus that UUID.
 * /widgets answers 401 for an unknown pair, and unmatched requests get 404. Each accepted sendir
 * body is kept in sent in arrival order and answered with completeir, which echoes its second and
 * third fields.
 */
public class ZmoteServer {

    /** The bodies of the send requests, in the order they came. */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final Map<String, String> clients = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ZmoteServer zmote = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Zmote stand-in on http://" + zmote.getAddress()
                + "; run the app with -Dcom.draviria.zmote.cloud=http://" + zmote.getAddress());
    }

    /** Starts the server on 127.0.0.1 and the given port (0 for any free port). */
    public static ZmoteServer start(int port) throws IOException {
        return new ZmoteServer(port);
    }

    private ZmoteServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, as the blaster's local address in the cloud's list. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        if (path.equals("/register")) {
            // cloud: a new client gets an id and a secret
            String id = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
            clients.put(id, secret);
            answer(exchange, 200, "{\"_id\":\"" + id + "\",\"secret\":\"" + secret + "\"}");
        } else if (path.equals("/widgets")) {
            // cloud: a registered client's blasters, this one
            String id = field(body, "_id");
            if (id != null && clients.containsKey(id) && clients.get(id).equals(field(body, "secret"))) {
                answer(exchange, 200, "[{\"state\":\"connected\",\"localIP\":\"" + getAddress()
                        + "\",\"name\":\"Zmote stand-in\"}]");
            } else {
                answer(exchange, 401, "unknown client");
            }
        } else if (path.equals("/uuid")) {
            answer(exchange, 200, "uuid," + uuid);
        } else if (path.equals("/v2/" + uuid) && body.startsWith("sendir,")) {
            // sendir,<module:port>,<id>,<frequency>,<repeat>,<offset>,<on/off durations in cycles>
            String[] fields = body.trim().split(",", 7);
            System.out.println("Zmote sends IR: " + fields[3] + " Hz, " + fields[6]);
            sent.add(body);
            answer(exchange, 200, "completeir," + fields[1] + "," + fields[2]);
        } else {
            answer(exchange, 404, "not found");
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
