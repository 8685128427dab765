/*
 * Runs PortalAuth's sign-in actions against a local HTTPS SignInServer that knows two users,
 * calling the plugin through CordovaHost with positional string arguments. On success the plugin's
 * message is read as JSON with three parts: cookies keyed by domain, a headers string and a
 * redirectEndpoint. setUp makes HttpsURLConnection's default socket factory trust the server's own
 * key store before the host is built, and tearDown stops the server. Every test checks one
 * accepted sign-in and then at least one refused one.
 */
package cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class PortalAuthTest {

    private SignInServer server;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // One plain user name and one domain-qualified name; only the intern test signs in as the
        // second.
        server = new SignInServer(Map.of("jdoe", "secret", "CNH2\\mrossi", "secret2"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the same key store the server presents, so its self-signed localhost
        // certificate validates.
        trust.init(SignInServer.keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers, because the client shows no certificate of its own.
        ssl.init(null, trust.getTrustManagers(), null);
        // This default is JVM-wide, and it is set again for every test's new server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no grace period for open exchanges.
        server.close();
    }

    private PluginResult signIn(String action, String... args) throws Exception {
        // Every argument goes to the plugin as a JSON string, even flags such as "false".
        return host.exec("PortalAuth", action, new JSONArray(Arrays.asList(args)).toString());
    }

    private static JSONObject success(PluginResult result) throws Exception {
        // The result's message is the assertion text, so a refused sign-in shows its own error
        // when the test fails.
        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    @Test
    public void authenticateCvSignsInThroughSaml() throws Exception {
        String authorisation = "Basic " + Base64.getEncoder().encodeToString("jdoe:secret".getBytes(StandardCharsets.UTF_8));

        // The server base URL goes in third place; the header name X-Auth and the Basic value
        // given last both reappear in the headers string.
        JSONObject json = success(signIn("authenticateCV",
                "jdoe", "secret", server.url(), "7", "app", "/home", "X-Auth", "false", "", "", authorisation));

        String session = json.getJSONObject("cookies").getString(".localhost.local");
        // The session comes from the _shibsession_ cookie, which the server sets only after a
        // SAMLResponse it issued is posted back.
        assertTrue(session, session.startsWith("_shibsession_"));
        // Expected form is name=value pairs each ended by ";", with the header pair first and the
        // session cookie after it.
        assertEquals("X-Auth=" + authorisation + ";" + session + ";", json.getString("headers"));
        assertEquals(server.url() + "/home", json.getString("redirectEndpoint"));

        // Same call with an empty password; the plugin refuses it with the fixed argument message
        // rather than a server error.
        PluginResult refused = signIn("authenticateCV",
                "jdoe", "", server.url(), "7", "app", "/home", "X-Auth", "false", "", "", authorisation);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("Expected one non-empty string argument.", refused.getStrMessage());
    }

    @Test
    public void authenticateAgceSignsInThroughTheLoginForm() throws Exception {
        String format = server.url() + "/agce/%s/index.html";
        String login = server.url() + "/pkmslogin.form";

        JSONObject json = success(signIn("authenticateAgce", "jdoe", "secret", "parts", format, login, "localhost", "EN", "false"));

        assertEquals(server.url() + "/agce/parts/index.html", json.getString("redirectEndpoint"));
        String headers = json.getString("headers");
        // The two session cookies may come in either order; the server's token values are hex, so
        // \w+ matches them.
        assertTrue(headers, headers.matches("(PD-S-SESSION-ID|PD-ECC)=\\w+;(PD-S-SESSION-ID|PD-ECC)=\\w+;"));
        // The first header pair must also be inside the cookie string stored for the domain key.
        assertTrue(json.getJSONObject("cookies").getString(".localhost.local").contains(headers.split(";")[0]));

        // A wrong password makes the login form answer a passwordincorrect.error page, and the
        // plugin reports that as an ERROR naming wrong credentials.
        PluginResult refused = signIn("authenticateAgce", "jdoe", "wrong", "parts", format, login, "localhost", "EN", "false");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertTrue(refused.getStrMessage(), refused.getStrMessage().contains("Wrong credentials"));
    }

    @Test
    public void internSignInTriesTheOtherDomainOnce() throws Exception {
        // The domain prefix in this user name differs from the one in the server's table, so
        // success shows the plugin retried under the other domain; the ninth argument "true"
        // chooses this flow, with the path and server base last.
        JSONObject json = success(signIn("authenticateAgce",
                "CNH1\\mrossi", "secret2", "", "", "", "", "", "true", "/adfs/ls/?client_id=app&", server.url()));

        assertEquals("OkIntern", json.getString("redirectEndpoint"));
        // MSISAuth is set only when the /adfs/ls/ form posts FormsAuthentication with a matching
        // user and password.
        assertTrue(json.getJSONObject("cookies").getString(".localhost.local").startsWith("MSISAuth="));

        // A wrong password fails under both domains, and only then is the exact message "Wrong
        // credentials" returned.
        PluginResult wrong = signIn("authenticateAgce",
                "CNH1\\mrossi", "wrong", "", "", "", "", "", "true", "/adfs/ls/?client_id=app&", server.url());
        assertEquals(PluginResult.Status.ERROR.ordinal(), wrong.getStatus());
        assertEquals("Wrong credentials", wrong.getStrMessage());

        // A name with no domain prefix, a full URL as the path and an empty base must end in an
        // ERROR; the message is not checked.
        PluginResult refused = signIn("authenticateAgce",
                "mrossi", "secret2", "", "", "", "", "", "true", server.url() + "/adfs/ls/", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
    }
}
