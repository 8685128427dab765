/*
 * Drives the three Cordova services declared in plugin.xml through a CordovaHost, passing each
 * action a JSON argument string as a page's cordova.exec would. Each test then checks two things:
 * the PluginResult that reaches the page, and the state left in the process-wide CookieManager.
 * setUp builds a fresh host and empties the cookie store before every test, so cookies from one
 * test never reach the next.
 */
package cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import cordova.plugins.cookiemanager.CordovaCookieManager;
import cordova.plugins.cookies.CookiesPlugin;
import cordova.plugins.portalauth.PortalAuth;

import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookiePluginsTest {

    private CordovaHost host;
    private CookieManager cookies;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        cookies = CookieManager.getInstance();
        // CookieManager.getInstance returns the same store for the whole run, so clearing it here
        // is what lets later assertions such as assertNull and hasCookies() being false hold; the
        // null callback just means nothing is notified when removal ends.
        cookies.removeAllCookies(null);
    }

    /**
     * PluginResult.getStatus returns an int, so the expected enum is compared by its ordinal.
     */
    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void pluginXmlRegistersTheThreeServices() {
        assertTrue(host.pluginManager.getPlugin("CordovaCookieManager") instanceof CordovaCookieManager);
        assertTrue(host.pluginManager.getPlugin("CookiesPlugin") instanceof CookiesPlugin);
        assertTrue(host.pluginManager.getPlugin("PortalAuth") instanceof PortalAuth);
    }

    @Test
    public void addReplacesTheCookiesAndShowsThePage() throws Exception {
        cookies.setCookie("https://old.example", "stale=1");

        // The arguments use single quotes, which org.json's parser accepts: a URL to load, a
        // header map and a map from URL to a semicolon-joined cookie string.
        PluginResult result = host.exec("CordovaCookieManager", "add",
                "['https://a.example/start', {'X-Token':'t'}, {'https://a.example':'a=1;b=2', 'https://b.example':'c=3;d=4'}]");

        assertResult(PluginResult.Status.OK, "{success:true}", result);
        assertNull(cookies.getCookie("https://old.example"));
        // Cookies handed over as "a=1;b=2" read back as "a=1; b=2" because getCookie joins a URL's
        // cookies with "; ".
        assertEquals("a=1; b=2", cookies.getCookie("https://a.example"));
        assertEquals("c=3; d=4", cookies.getCookie("https://b.example"));
        // The view with id 6 in the activity's window must be the WebView the action created and
        // loaded, with the header map passed as extra HTTP headers.
        WebView page = host.activity.getWindow().findViewById(6);
        assertEquals("https://a.example/start", shadowOf(page).getLastLoadedUrl());
        assertEquals(Map.of("X-Token", "t"), shadowOf(page).getLastAdditionalHttpHeaders());
    }

    /** Robolectric's cookie store keeps no third-party setting, so only acceptCookie can be read back. */
    @Test
    public void allowCookiesAcceptsCookies() throws Exception {
        // Turned off first so the following assertion can only pass if the action switched
        // acceptance back on.
        cookies.setAcceptCookie(false);

        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("CordovaCookieManager", "allowCookies", "[]").getStatus());
        assertTrue(cookies.acceptCookie());
    }

    @Test
    public void addCookiesSetsThemForIvecoAndOthersAndRefusesNull() throws Exception {
        String session = "PD-S-SESSION-ID=1;PD-ECC=2;JSESSIONID=3;BIGipServer=4;plain=5";

        assertResult(PluginResult.Status.OK, "Cookies injected",
                host.exec("CordovaCookieManager", "addCookies", "[{'iveco.example':'" + session + "'}, true]"));
        assertResult(PluginResult.Status.OK, "Cookies injected",
                host.exec("CordovaCookieManager", "addCookies", "[{'other.example':'" + session + "'}, false]"));
        // Both hosts hold the same five cookies, so the boolean second argument does not change
        // which cookies are stored, as far as this test reads back.
        String expected = "PD-S-SESSION-ID=1; PD-ECC=2; JSESSIONID=3; BIGipServer=4; plain=5";
        assertEquals(expected, cookies.getCookie("https://iveco.example"));
        assertEquals(expected, cookies.getCookie("https://other.example"));

        // A null map as the first argument is answered with an ERROR and no cookie is touched.
        assertResult(PluginResult.Status.ERROR, "Cookies empty.",
                host.exec("CordovaCookieManager", "addCookies", "[null, false]"));
    }

    @Test
    public void clearAllCookiesRemovesEveryCookie() throws Exception {
        cookies.setCookie("https://a.example", "a=1");
        cookies.setCookie("https://b.example", "b=2");

        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("CordovaCookieManager", "clearAllCookies", "[]").getStatus());
        assertFalse(cookies.hasCookies());
    }

    @Test
    public void getCookieReadsTheUrlsCookiesOnBothServices() throws Exception {
        cookies.setCookie("https://a.example", "a=1");
        cookies.setCookie("https://a.example", "b=2");
        cookies.setCookie("https://b.example", "c=3");

        for (String service : new String[] {"CordovaCookieManager", "CookiesPlugin"}) {
            // A URL with a path still gets the cookies set for the bare origin; b.example's cookie
            // must not appear.
            assertResult(PluginResult.Status.OK, "a=1; b=2", host.exec(service, "getCookie", "['https://a.example/page']"));
            assertResult(PluginResult.Status.ERROR, "URL missing.", host.exec(service, "getCookie", "['']"));
        }
    }

    @Test
    public void anActionThePluginDoesNotKnowIsRefused() throws Exception {
        // setCookie is an action CookiesPlugin does not handle, and the framework reports that as
        // INVALID_ACTION rather than ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                host.exec("CookiesPlugin", "setCookie", "['https://a.example']").getStatus());
    }
}
