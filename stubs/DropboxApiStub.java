/*
 * A stand-in for the Dropbox API servers (api.dropboxapi.com and content.dropboxapi.com), for runs
 * and tests on this machine only. It serves one local folder as the Dropbox root over HTTPS on the
 * loopback address, port 443, and answers only the calls that Dropbox.java and DropboxUploader.java
 * make through the SDK. The program reaches it with -Djdk.net.hosts.file=stubs/hosts, and trusts its
 * certificate (stubs/stub.p12) through stubs/tls/com/dropbox/core/trusted-certs.raw.
 *
 * Run from the project root: java stubs/DropboxApiStub.java <folder> <token>
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxApiStub {
    private static final char[] KEY_PASSWORD = "dropbox-stub".toCharArray();
    private static final String NOT_FOUND = "{\".tag\":\"not_found\"}";
    private static final String CONFLICT = "{\".tag\":\"conflict\",\"conflict\":\"file\"}";

    private final Path root;
    private final String token;
    // Bytes received so far by each open upload session.
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

    private DropboxApiStub(Path root, String token) {
        this.root = root;
        this.token = token;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args[1]);
        System.out.printf("Dropbox API stand-in serving %s on https://127.0.0.1:443%n", args[0]);
    }

    public static HttpsServer start(Path root, String token) throws Exception {
        var keyStore = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream("stubs/stub.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/2/files/", new DropboxApiStub(root, token)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }
            // RPC calls carry their argument as the body, content calls in the Dropbox-API-Arg header.
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            if (arg == null) {
                arg = new String(body, UTF_8);
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/2/files/list_folder" -> listFolder(exchange);
                case "/2/files/delete_v2" -> delete(exchange, arg);
                case "/2/files/download" -> download(exchange, arg);
                case "/2/files/upload" -> upload(exchange, arg, body);
                case "/2/files/upload_session/start" -> startSession(exchange, body);
                case "/2/files/upload_session/append_v2" -> appendSession(exchange, arg, body);
                case "/2/files/upload_session/finish" -> finishSession(exchange, arg, body);
                default -> send(exchange, 404, "{}");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * This stub ignores the path in the argument and lists only the regular files directly in the
     * root, always with has_more false. Dropbox, by contrast, lists the requested folder and
     * includes its subfolders as folder entries.
     */
    private void listFolder(HttpExchange exchange) throws IOException {
        String entries;
        try (Stream<Path> files = Files.list(root)) {
            entries = files.filter(Files::isRegularFile).map(this::metadata).collect(Collectors.joining(","));
        }
        send(exchange, 200, "{\"entries\":[" + entries + "],\"cursor\":\"stub\",\"has_more\":false}");
    }

    private void delete(HttpExchange exchange, String arg) throws IOException {
        // Only files directly in the root are found here, so a nested path or a folder gives
        // not_found. Dropbox resolves any path and can also delete folders.
        Path file = find(string(arg, "path"));
        if (file == null) {
            sendError(exchange, "{\".tag\":\"path_lookup\",\"path_lookup\":" + NOT_FOUND + "}");
            return;
        }
        String metadata = metadata(file);
        Files.delete(file);
        send(exchange, 200, "{\"metadata\":" + metadata + "}");
    }

    private void download(HttpExchange exchange, String arg) throws IOException {
        Path file = find(string(arg, "path"));
        if (file == null) {
            sendError(exchange, "{\".tag\":\"path\",\"path\":" + NOT_FOUND + "}");
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private void upload(HttpExchange exchange, String arg, byte[] body) throws IOException {
        Path file = write(arg, body);
        if (file == null) {
            sendError(exchange, "{\".tag\":\"path\",\"reason\":" + CONFLICT + ",\"upload_session_id\":\"none\"}");
            return;
        }
        send(exchange, 200, metadata(file));
    }

    private void startSession(HttpExchange exchange, byte[] body) throws IOException {
        String sessionId = UUID.randomUUID().toString();
        var received = new ByteArrayOutputStream();
        received.write(body);
        sessions.put(sessionId, received);
        send(exchange, 200, "{\"session_id\":\"" + sessionId + "\"}");
    }

    private void appendSession(HttpExchange exchange, String arg, byte[] body) throws IOException {
        String error = checkCursor(arg);
        if (error != null) {
            sendError(exchange, error);
            return;
        }
        sessions.get(string(arg, "session_id")).write(body);
        send(exchange, 200, "null");
    }

    private void finishSession(HttpExchange exchange, String arg, byte[] body) throws IOException {
        String error = checkCursor(arg);
        if (error != null) {
            sendError(exchange, "{\".tag\":\"lookup_failed\",\"lookup_failed\":" + error + "}");
            return;
        }
        String sessionId = string(arg, "session_id");
        var received = sessions.get(sessionId);
        received.write(body);
        // The commit's path is the only "path" in the argument.
        Path file = write(arg, received.toByteArray());
        if (file == null) {
            sendError(exchange, "{\".tag\":\"path\",\"path\":" + CONFLICT + "}");
            return;
        }
        sessions.remove(sessionId);
        send(exchange, 200, metadata(file));
    }

    /**
     * The upload session lookup error for the cursor in the argument, or null when its session is
     * open and its offset is the count of bytes received.
     */
    private String checkCursor(String arg) {
        var received = sessions.get(string(arg, "session_id"));
        if (received == null) {
            return NOT_FOUND;
        }
        Matcher offset = Pattern.compile("\"offset\"\\s*:\\s*(\\d+)").matcher(arg);
        if (offset.find() && Long.parseLong(offset.group(1)) == received.size()) {
            return null;
        }
        return "{\".tag\":\"incorrect_offset\",\"correct_offset\":" + received.size() + "}";
    }

    /**
     * Writes a new file at the argument's path, in mode add, or returns null when one is there.
     */
    private Path write(String arg, byte[] bytes) throws IOException {
        // The mode in the argument is never read, so an existing file always gives a conflict
        // here. Dropbox replaces that file when the mode is overwrite.
        String path = string(arg, "path");
        if (find(path) != null) {
            return null;
        }
        // Parent folders are not created, so a nested path fails here with an IOException. Dropbox
        // creates missing parent folders on upload.
        Path file = Files.write(root.resolve(path.substring(1)), bytes);
        String clientModified = string(arg, "client_modified");
        if (clientModified != null) {
            Files.setLastModifiedTime(file, FileTime.from(Instant.parse(clientModified)));
        }
        return file;
    }

    /**
     * The file in the root folder at a path such as "/Backup.zip", compared lowercased, or null.
     */
    private Path find(String path) throws IOException {
        try (Stream<Path> files = Files.list(root)) {
            return files.filter(f -> Files.isRegularFile(f)
                            && ("/" + f.getFileName()).toLowerCase().equals(path.toLowerCase()))
                    .findFirst().orElse(null);
        }
    }

    private String metadata(Path file) {
        try {
            String name = file.getFileName().toString();
            Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
            return String.format("{\".tag\":\"file\",\"name\":%s,\"id\":%s,\"client_modified\":\"%s\",\"server_modified\":\"%s\","
                            + "\"rev\":\"%016x\",\"size\":%d,\"path_lower\":%s,\"path_display\":%s}",
                    json(name), json("id:" + name.toLowerCase()), modified, modified, modified.toEpochMilli(),
                    Files.size(file), json("/" + name.toLowerCase()), json("/" + name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The value of the first string field of that name in a JSON text, unescaped, or null.
     */
    private static String string(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1)).replaceAll(e -> {
            String escape = e.group(1);
            String c = escape.length() > 1 ? String.valueOf((char) Integer.parseInt(escape.substring(1), 16))
                    : switch (escape.charAt(0)) {
                        case 'b' -> "\b";
                        case 'f' -> "\f";
                        case 'n' -> "\n";
                        case 'r' -> "\r";
                        case 't' -> "\t";
                        default -> escape;
                    };
            return Matcher.quoteReplacement(c);
        });
    }

    /**
     * A JSON string of the value, ASCII only, so that it also fits the Dropbox-API-Result header.
     */
    private static String json(String value) {
        var sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * A 409 answer with the route's error, which the SDK reads from the "error" field.
     */
    private static void sendError(HttpExchange exchange, String error) throws IOException {
        send(exchange, 409, "{\"error\":" + error + "}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
