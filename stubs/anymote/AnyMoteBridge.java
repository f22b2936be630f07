/* Stand-in for another phone on the network whose AnyMote SDK offers its Bluetooth AnyMote over
 * Wi-Fi (its HTTP bridge on port 9009; no such peer can be had here). It serves one blaster, by
 * its Bluetooth address, on 127.0.0.1:9009: it lists it (/api/status), says whether it serves an
 * address (/api/isconnected) and takes IR codes for it (/api/send), printing and keeping each
 * one. Start it with: java stubs/anymote/AnyMoteBridge.java [address [name]] */
package anymote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnyMoteBridge {

    /** The port of the SDK's bridge, which the SDK does not let be set. */
    public static final int PORT = 9009;

    /** The codes ("frequency,t1,...,tn,") sent to the blaster, in order. */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String address;
    private final String name;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "A0:B1:C2:D3:E4:F5", args.length > 1 ? args[1] : "AnyMote");
        System.out.println("AnyMote bridge stand-in on http://127.0.0.1:" + PORT);
    }

    /** Starts the bridge for the blaster with this Bluetooth address and name. */
    public static AnyMoteBridge start(String address, String name) throws IOException {
        return new AnyMoteBridge(address, name);
    }

    private AnyMoteBridge(String address, String name) throws IOException {
        this.address = address;
        this.name = name;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        boolean served = address.equalsIgnoreCase(params.get("address"));
        if (path.equals("/api/status")) {
            answer(exchange, "{\"response\":\"success\",\"anymotes\":[{\"name\":\"" + name + "\",\"address\":\""
                    + address + "\"}],\"name\":\"AnyMote bridge stand-in\"}");
        } else if (path.equals("/api/isconnected") && served) {
            answer(exchange, "{\"status\":\"success\",\"message\":\"anymote is connected\"}");
        } else if (path.equals("/api/send") && served && params.containsKey("code")) {
            System.out.println("AnyMote bridge stand-in sends IR: " + params.get("code") + " (repeat " + params.get("repeat") + ")");
            sent.add(params.get("code"));
            answer(exchange, "{\"status\":\"success\",\"message\":\"command sent\"}");
        } else {
            answer(exchange, "{\"status\":\"error\",\"message\":\"there is no connected AnyMote with that address\"}");
        }
    }

    private static Map<String, String> params(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
