/*
 * A stand-in for the ticket server the app syncs with, for tests and for starting the app against
 * a local server. It is not the real server: it knows only the services sync, ticket and log,
 * serves the anonymous tickets of a JSON data file (stubs/tickets.json, re-read on every request)
 * and signs like the app expects, but sends no ticket signatures or certificates.
 *
 * It speaks HTTP/1.1 over an SSLServerSocket itself instead of using com.sun.net.httpserver:
 * HttpsServer rewrites header names ("X-api-signature", "Content-type"), while the app looks the
 * headers up by their exact names and would reject every answer.
 */
package ticketserver;

import com.google.gson.*;

import java.io.*;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TicketServer {

    private static final String ROUTE = "/index.php/mobileService/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final SSLServerSocket serverSocket;
    private final String apiKey;
    private final String dataFile;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<JsonObject> logMessages = Collections.synchronizedList(new ArrayList<JsonObject>());

    private TicketServer(SSLServerSocket serverSocket, String apiKey, String dataFile) {
        this.serverSocket = serverSocket;
        this.apiKey = apiKey;
        this.dataFile = dataFile;
    }

    /** Starts listening on the port (0 picks a free one) with the key of the keystore (JKS or PKCS12). */
    public static TicketServer start(int port, String keystorePath, String keystorePassword, String apiKey,
            String dataFile) throws Exception {
        char[] password = keystorePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        final TicketServer server = new TicketServer(
                (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port), apiKey, dataFile);
        server.pool.execute(server::acceptConnections);
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pool.shutdownNow();
    }

    /** @return every log message received so far, in order */
    public List<JsonObject> getLogMessages() {
        return new ArrayList<>(logMessages);
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads one request and writes one answer; the connection is closed afterwards. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);

            Object[] reply;
            try {
                reply = answer(requestLine[0], requestLine[1], headers, body);
            } catch (RuntimeException e) {
                reply = error(400, "Malformed request: " + e);
            }
            byte[] out = GSON.toJson((JsonElement) reply[1]).getBytes(StandardCharsets.UTF_8);
            int status = (Integer) reply[0];
            String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : status == 400 ? "Bad Request"
                    : status == 401 ? "Unauthorized" : "Not Found") + "\r\n"
                    + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + out.length + "\r\n"
                    + "X-Api-Signature: " + sign(out) + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream os = s.getOutputStream();
            os.write(head.getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** @return status code and JSON body of the answer */
    private Object[] answer(String method, String path, Map<String, String> headers, byte[] body) throws IOException {
        String service = path.startsWith(ROUTE) ? path.substring(ROUTE.length()) : path;
        if (!"POST".equals(method) || !(service.equals("sync") || service.equals("ticket") || service.equals("log"))) {
            return error(404, "Unknown service " + method + " " + path);
        }
        if (!sign(body).equalsIgnoreCase(String.valueOf(headers.get("x-api-signature")))) {
            return error(401, "Invalid API signature");
        }
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (service.equals("log")) {
            for (JsonElement message : request.getAsJsonArray("logs")) {
                logMessages.add(message.getAsJsonObject());
            }
            return new Object[] {200, new JsonObject()};
        }
        // Nobody signs in here: tickets go only to anonymous requests.
        if (!headers.containsKey("x-tickeos-anonymous")) {
            return error(401, "Authentication required");
        }
        // The data file is read anew for every request, keyed by purchase id.
        Map<String, JsonObject> tickets = new HashMap<>();
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            for (JsonElement ticket : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("tickets")) {
                tickets.put(ticket.getAsJsonObject().getAsJsonObject("meta").get("purchase_id").getAsString(),
                        ticket.getAsJsonObject());
            }
        }
        JsonObject result = new JsonObject();
        if (service.equals("sync")) {
            JsonArray ids = new JsonArray();
            for (JsonElement ref : request.getAsJsonArray("anonymous_tickets")) {
                JsonObject ticket = find(tickets, ref);
                if (ticket != null) {
                    ids.add(ticket.getAsJsonObject("meta").get("purchase_id"));
                }
            }
            result.add("tickets", ids);
        } else {
            boolean details = flag(request, "details");
            boolean aztec = flag(request, "provide_aztec_content");
            JsonObject found = new JsonObject();
            for (JsonElement ref : request.getAsJsonArray("tickets")) {
                JsonObject ticket = find(tickets, ref);
                if (ticket == null) {
                    return error(404, "Unknown ticket or customer code: " + ref);
                }
                JsonObject out = new JsonObject();
                out.addProperty("meta", GSON.toJson(ticket.get("meta")));
                if (details) {
                    out.addProperty("template", GSON.toJson(ticket.get("template")));
                }
                if (aztec && ticket.has("aztec_content")) {
                    out.add("aztec_content", ticket.get("aztec_content"));
                }
                found.add(ticket.getAsJsonObject("meta").get("purchase_id").getAsString(), out);
            }
            result.add("tickets", found);
        }
        return new Object[] {200, result};
    }

    /**
     * @return the ticket a reference {"ticket_id", "customer_code"} names, or null if there is no
     * such ticket or the customer code differs. A bare ticket id (a customer's ticket) finds none.
     */
    private static JsonObject find(Map<String, JsonObject> tickets, JsonElement ref) {
        if (!ref.isJsonObject() || !ref.getAsJsonObject().has("ticket_id")) {
            return null;
        }
        JsonObject ticket = tickets.get(ref.getAsJsonObject().get("ticket_id").getAsString());
        JsonElement code = ref.getAsJsonObject().get("customer_code");
        return ticket != null && ticket.getAsJsonObject("meta").get("customer_code").equals(code) ? ticket : null;
    }

    private static boolean flag(JsonObject request, String name) {
        return request.has(name) && request.get(name).getAsBoolean();
    }

    /** The error JSON the app reads into ErrorDialogInfo. */
    private static Object[] error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.add("actions", JsonParser.parseString("[{\"label\":\"OK\",\"type\":\"cancel\"}]"));
        return new Object[] {status, error};
    }

    /** @return lowercase hex HMAC-SHA1 of the bytes with the API key */
    private String sign(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return String.format("%040x", new BigInteger(1, mac.doFinal(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Arguments (or system properties): port (stub.port, 443), keystore (stub.keystore), keystore
     * password (stub.password), API key (stub.apikey), data file (stub.data, stubs/tickets.json).
     */
    public static void main(String[] args) throws Exception {
        String port = arg(args, 0, "stub.port", "443");
        String keystore = arg(args, 1, "stub.keystore", null);
        String password = arg(args, 2, "stub.password", null);
        String apiKey = arg(args, 3, "stub.apikey", null);
        String data = arg(args, 4, "stub.data", "stubs/tickets.json");
        if (keystore == null || password == null || apiKey == null) {
            System.err.println("usage: TicketServer port keystore password apikey [datafile], or -Dstub.keystore=... etc.");
            System.exit(2);
        }
        TicketServer server = start(Integer.parseInt(port), keystore, password, apiKey, data);
        System.out.println("TicketServer listening on https://localhost:" + server.getPort() + ROUTE + " (data " + data + ")");
    }

    private static String arg(String[] args, int index, String property, String fallback) {
        return args.length > index ? args[index] : System.getProperty(property, fallback);
    }
}
