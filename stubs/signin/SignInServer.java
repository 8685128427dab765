package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company sign-in services that PortalAuth calls, which can't be had here: an HTTPS server on
 * localhost with the self-signed certificate in stubs/localhost.p12, checking each sign-in against the users and
 * passwords it is given ("user", or "DOMAIN\\user" for the forms login).
 * <ul>
 * <li>CV (SAML): POST /api/auth/saml_login_idp_initiated with an Authorization "Basic user:password" answers a
 * SAMLResponse; POST /sso-agent/SAML2/POST with a SAMLResponse it issued sets a _shibsession_ cookie.</li>
 * <li>AGCE: GET of any other path (a resource) sets a PD-H-SESSION-ID cookie; POST /pkmslogin.form signs in and
 * redirects to that resource, or answers a page with passwordincorrect.error or usernotfound.error.</li>
 * <li>Intern: POST /adfs/ls/ with UserName, Password and AuthMethod=FormsAuthentication sets an MSISAuth cookie.</li>
 * </ul>
 */
public class SignInServer implements AutoCloseable {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Map<String, String> users;
    private final Set<String> samlResponses = ConcurrentHashMap.newKeySet();
    private final Map<String, String> resources = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public SignInServer(Map<String, String> users) throws Exception {
        this.users = users;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The certificate and key for localhost, which a device trusts as it has the portal's certificate installed. */
    public static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/api/auth/saml_login_idp_initiated")) {
            String user = credentialsUser(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                respond(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}");
                return;
            }
            String samlResponse = Base64.getEncoder().encodeToString(
                    ("<Response Subject=\"" + user + "\" ID=\"" + UUID.randomUUID() + "\"/>").getBytes(StandardCharsets.UTF_8));
            samlResponses.add(samlResponse);
            respond(exchange, 200, "application/json", "{\"SAMLResponse\":\"" + samlResponse + "\"}");
        } else if (path.equals("/sso-agent/SAML2/POST")) {
            if (samlResponses.remove(form.getOrDefault("SAMLResponse", ""))) {
                respond(exchange, 200, "text/html", "<html>Signed in</html>", "_shibsession_" + token() + "=" + token());
            } else {
                respond(exchange, 403, "text/html", "<html>Unknown SAMLResponse</html>");
            }
        } else if (path.equals("/pkmslogin.form")) {
            String user = form.getOrDefault("userID", "");
            if (!signsIn(user, form.get("password"))) {
                respond(exchange, 200, "text/html", users.containsKey(user) ? "passwordincorrect.error" : "usernotfound.error");
                return;
            }
            String resource = resources.getOrDefault(cookie(exchange, "PD-H-SESSION-ID"), "/");
            exchange.getResponseHeaders().set("Location", url() + resource);
            respond(exchange, 302, "text/html", "", "PD-S-SESSION-ID=" + token(), "PD-ECC=" + token());
        } else if (path.equals("/adfs/ls/")) {
            if ("FormsAuthentication".equals(form.get("AuthMethod")) && signsIn(form.getOrDefault("UserName", ""), form.get("Password"))) {
                respond(exchange, 200, "text/html", "<html>Signed in</html>", "MSISAuth=" + token());
            } else {
                respond(exchange, 200, "text/html", "<html>Sign in</html>");
            }
        } else {
            String session = token();
            resources.put(session, exchange.getRequestURI().toString());
            respond(exchange, 200, "text/html", "<html>Sign in</html>", "PD-H-SESSION-ID=" + session);
        }
    }

    /** The user of a "Basic" Authorization whose password is right, else null. */
    private String credentialsUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && signsIn(credentials[0], credentials[1]) ? credentials[0] : null;
    }

    /** Whether the table gives this user this password. */
    private boolean signsIn(String user, String password) {
        return password != null && password.equals(users.get(user));
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith(name + "=")) {
                    return cookie.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body, String... cookies) throws IOException {
        for (String cookie : cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
