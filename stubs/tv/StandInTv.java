/* Stand-in for a networked TV (a device these machines lack). It listens on 127.0.0.1 and answers
 * the app as its code speaks to a TV: B series (one connection per message, a decimal key code and
 * a line feed), C and later series (the legacy binary remote protocol over one TCP connection),
 * K/M series (WebSocket JSON, on NanoHTTPD's WebSocket server), and the app's discovery (a unicast
 * SSDP search, then the device description with the friendly name). It prints each key and text
 * it receives. Run it as the README says:
 *     mvn -q compile exec:java -Dexec.mainClass=tv.StandInTv [-Dexec.args=SSDP_PORT]
 */
package tv;

import com.draviria.apple1.remote.IrKey;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.simple.JSONValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInTv {

    public static final String NAME = "Stand-in TV";
    static final String SEARCH_TARGET = "urn:samsung.com:device:RemoteControlReceiver:1";
    static final String CHANNEL_PATH = "/api/v2/channels/samsung.remote.control";
    private static final byte[] APP = "iapp.samsung".getBytes(StandardCharsets.US_ASCII);

    private final InetAddress host;
    private final int bPort;
    private final int cPort;
    private final int webPort;
    private final int ssdpPort;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private DatagramSocket ssdp;

    /**
     * The ports are the app's: B series R.string.connection_dst_port_b_sersies, C series
     * R.string.connection_dst_port_c_sersies, K/M series 8001. An SSDP port of 0 takes a free one.
     */
    public StandInTv(int bPort, int cPort, int webPort, int ssdpPort) throws IOException {
        this.host = InetAddress.getByName("127.0.0.1");
        this.bPort = bPort;
        this.cPort = cPort;
        this.webPort = webPort;
        this.ssdpPort = ssdpPort;
    }

    public static void main(String[] args) throws Exception {
        StandInTv tv = new StandInTv(2345, 55000, 8001, args.length > 0 ? Integer.parseInt(args[0]) : 1900);
        tv.start();
        System.out.println(NAME + " on 127.0.0.1: B series port 2345, C series port 55000, K/M series port 8001, "
                + "discovery on UDP port " + tv.getSsdpPort());
        Thread.currentThread().join();
    }

    /** Switches the TV on. */
    public void start() throws IOException {
        ServerSocket b = listen(bPort);
        ServerSocket c = listen(cPort);
        NanoWSD web = new WebServer();
        web.start(0, true);
        open.add(web::stop);
        ssdp = new DatagramSocket(new InetSocketAddress(host, ssdpPort));
        open.add(ssdp);
        thread(() -> accept(b, true));
        thread(() -> accept(c, false));
        thread(this::answerSearches);
    }

    /** Switches the TV off: every server and open connection closes. */
    public void stop() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
        open.clear();
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    /**
     * The next key or text received, as printed without the series label ("KEY_VOLUP", "text
     * hello"), or null if none comes within the time.
     */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        open.add(server);
        return server;
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body, NAME);
        thread.setDaemon(true);
        thread.start();
    }

    private void report(String series, String what) {
        System.out.println("[" + series + "] " + what);
        received.add(what);
    }

    private void accept(ServerSocket server, boolean bSeries) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                thread(() -> {
                    try {
                        if (bSeries) {
                            serveB(socket);
                        } else {
                            serveC(socket);
                        }
                    } catch (IOException e) {
                        // the phone or the TV closed the connection
                    } finally {
                        open.remove(socket);
                        close(socket);
                    }
                });
            } catch (IOException e) {
                // switched off
            }
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /** B series: each line is a key code from the app's own table; other numbers are printed only. */
    private void serveB(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            IrKey key = null;
            for (IrKey candidate : IrKey.values()) {
                if (line.trim().equals(String.valueOf(candidate.getCode()))) {
                    key = candidate;
                }
            }
            if (key != null) {
                report("B series", key.name());
            } else {
                System.out.println("[B series] code " + line.trim());
            }
        }
    }

    /**
     * C series: packets of a type byte, the application string and a payload, each string and
     * payload prefixed by its little-endian 16 bit length. The first one introduces the phone and
     * is allowed; after it come keys (type 0) and texts (type 1), names and texts in Base64.
     */
    private void serveC(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        for (int type = in.read(); type != -1; type = in.read()) {
            readString(in);
            DataInputStream payload = new DataInputStream(new ByteArrayInputStream(readString(in)));
            int kind = payload.readUnsignedByte();
            payload.readUnsignedByte();
            if (type == 0 && kind == 0x64) {
                String ip = base64(readString(payload));
                String mac = base64(readString(payload));
                String name = base64(readString(payload));
                System.out.println("[C series] " + name + " (" + ip + ", " + mac + ") connected");
                // Allows every phone at once, where a real TV first asks its viewer and can
                // refuse.
                write(out, new byte[] {0x64, 0x00, 0x01, 0x00});
            } else if (type == 0) {
                payload.readUnsignedByte();
                report("C series", base64(readString(payload)));
                write(out, new byte[] {0x00, 0x00, 0x00, 0x00});
            } else if (type == 1) {
                report("C series", "text " + base64(readString(payload)));
            }
        }
    }

    private static byte[] readString(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte();
        length |= in.readUnsignedByte() << 8;
        byte[] value = new byte[length];
        in.readFully(value);
        return value;
    }

    private static void write(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x00);
        for (byte[] value : new byte[][] {APP, payload}) {
            packet.write(value.length & 0xff);
            packet.write(value.length >> 8);
            packet.write(value);
        }
        out.write(packet.toByteArray());
        out.flush();
    }

    private static String base64(byte[] value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /** Answers each SSDP search for the remote control receiver (or for all) with the description's address. */
    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (search.startsWith("M-SEARCH") && (search.contains(SEARCH_TARGET) || search.contains("ssdp:all"))) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + SEARCH_TARGET
                            + "\r\nUSN: uuid:stand-in-tv::" + SEARCH_TARGET + "\r\nLOCATION: http://127.0.0.1:" + webPort
                            + "/description.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    // Answers at once, without the random delay of up to MX seconds that SSDP asks
                    // of devices, and leaves out the EXT and SERVER headers the UPnP standard
                    // requires.
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    System.out.println("[discovery] answered " + packet.getSocketAddress());
                }
            } catch (IOException e) {
                // switched off
            }
        }
    }

    /** K/M series: the remote control channel over WebSocket, and the device description over HTTP. */
    private class WebServer extends NanoWSD {

        WebServer() {
            super("127.0.0.1", webPort);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            if ("/description.xml".equals(session.getUri())) {
                // Only deviceType, friendlyName and UDN are given, where the UPnP standard also
                // requires specVersion, manufacturer and modelName.
                return newFixedLengthResponse(Response.Status.OK, "text/xml",
                        "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
                                + SEARCH_TARGET + "</deviceType><friendlyName>" + NAME
                                + "</friendlyName><UDN>uuid:stand-in-tv</UDN></device></root>");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new WebSocket(handshake) {

                @Override
                protected void onOpen() {
                    String name = getHandshakeRequest().getParms().get("name");
                    boolean channel = CHANNEL_PATH.equals(getHandshakeRequest().getUri());
                    System.out.println("[K/M series] " + (name == null ? "?" : base64(name.getBytes(StandardCharsets.US_ASCII)))
                            + (channel ? " connected" : " asked for an unknown channel"));
                    try {
                        // Connects every client on the right path at once with an empty data
                        // object, where a real TV can first ask its viewer to allow the client,
                        // and its connect event carries the client's id and the list of clients.
                        send(channel ? "{\"event\":\"ms.channel.connect\",\"data\":{}}"
                                : "{\"event\":\"ms.channel.unauthorized\",\"data\":{}}");
                    } catch (IOException e) {
                    }
                }

                @Override
                protected void onMessage(WebSocketFrame frame) {
                    Object message = JSONValue.parse(frame.getTextPayload());
                    Map<?, ?> params = message instanceof Map ? (Map<?, ?>) ((Map<?, ?>) message).get("params") : null;
                    Object type = params == null ? null : params.get("TypeOfRemote");
                    if ("SendRemoteKey".equals(type)) {
                        report("K/M series", String.valueOf(params.get("DataOfCmd")));
                    } else if ("SendInputString".equals(type)) {
                        report("K/M series", "text " + base64(String.valueOf(params.get("Cmd")).getBytes(StandardCharsets.US_ASCII)));
                    } else {
                        System.out.println("[K/M series] " + frame.getTextPayload());
                    }
                }

                @Override
                protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                    System.out.println("[K/M series] closed");
                }

                @Override
                protected void onPong(WebSocketFrame pong) {
                }

                @Override
                protected void onException(IOException exception) {
                }
            };
        }
    }
}
