/*
 * Stand-in for the web file-manager server that the app talks to, which can't be had here. It
 * serves one folder under /app/ on 127.0.0.1 and does only what the app asks of a server: the
 * Default.aspx page with its auth and version markers, Download.ashx?file=NAME, and Basic or
 * NTLM authentication (NTLM messages parsed, built and checked with jcifs).
 *
 * Usage: FileManagerServer PORT FOLDER MODE(forms|auth0|azure|basic|ntlm) USER PASSWORD VERSION
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.HMACT64;

/**
 * Each request under the app path goes through authorized, which either lets it reach serve or
 * answers 401 with a WWW-Authenticate challenge; the exchange is closed either way. Modes other
 * than basic and ntlm skip authentication. In ntlm mode, a Type 1 message stores a fresh random
 * 8-byte challenge under the client's socket address. The next Type 3 message from that address is
 * checked against the stored challenge only once, because the entry is removed on first use.
 * validType3 accepts a 24-byte NT response as NTLM and a longer one as NTLMv2 by recomputing its
 * first 16 bytes with HMAC. serve answers with the marker page, or with a file whose path must
 * resolve inside the folder.
 */
public class FileManagerServer {
    public static final String APP = "/app/";

    private final HttpServer server;
    private final Path folder;
    private final String mode;
    private final String user;
    private final String password;
    private final String version;
    /** The NTLM challenge sent on each client connection, by its address. */
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public FileManagerServer(int port, Path folder, String mode, String user, String password, String version)
            throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.mode = mode.toLowerCase();
        this.user = user;
        this.password = password;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(APP, this::handle);
    }

    public FileManagerServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The application's URL, e.g. http://127.0.0.1:8080/app/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + APP;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (authorized(ex)) {
                serve(ex);
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (mode.equals("basic")) {
            String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (("Basic " + expected).equals(auth)) {
                return true;
            }
            return deny(ex, "Basic realm=\"app\"");
        }
        if (!mode.equals("ntlm")) {
            return true;
        }
        String client = ex.getRemoteAddress().toString();
        if (auth == null || !auth.startsWith("NTLM ")) {
            return deny(ex, "NTLM");
        }
        byte[] message = Base64.getDecoder().decode(auth.substring(5).trim());
        if (message.length > 8 && message[8] == 1) {
            byte[] challenge = new byte[8];
            random.nextBytes(challenge);
            challenges.put(client, challenge);
            Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(), challenge, null);
            return deny(ex, "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
        }
        byte[] challenge = challenges.remove(client);
        if (challenge != null && message.length > 8 && message[8] == 3 && validType3(new Type3Message(message), challenge)) {
            return true;
        }
        return deny(ex, "NTLM");
    }

    /** True when the Type 3 message carries the NTLMv2 or NTLM response of the configured user. */
    private boolean validType3(Type3Message type3, byte[] challenge) {
        if (!user.equalsIgnoreCase(type3.getUser())) {
            return false;
        }
        byte[] nt = type3.getNTResponse();
        if (nt == null) {
            return false;
        }
        if (nt.length == 24) {
            return Arrays.equals(nt, NtlmPasswordAuthentication.getNTLMResponse(password, challenge));
        }
        if (nt.length <= 16) {
            return false;
        }
        String domain = type3.getDomain() == null ? "" : type3.getDomain();
        HMACT64 mac = new HMACT64(NtlmPasswordAuthentication.nTOWFv2(domain, type3.getUser(), password));
        mac.update(challenge);
        mac.update(nt, 16, nt.length - 16);
        return Arrays.equals(mac.digest(), Arrays.copyOf(nt, 16));
    }

    private boolean deny(HttpExchange ex, String challenge) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", challenge);
        send(ex, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void serve(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().substring(APP.length()).toLowerCase();
        if (page.equals("default.aspx")) {
            String body = "<html><body><div id=\"httpcommander_auth\">" + mode + "</div>"
                    + "<div id=\"httpcommander_version\">" + version + "</div></body></html>";
            send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = page.equals("download.ashx") ? parameter(ex, "file") : null;
        Path file = name == null ? null : folder.resolve(name).normalize();
        if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private static String parameter(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FileManagerServer s = new FileManagerServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3],
                args[4], args[5]).start();
        System.out.println("Serving " + args[1] + " at " + s.url());
    }
}
