/*
 * Signs a user in to remote services over HTTPS and returns the resulting cookies to JavaScript as
 * JSON. execute picks one of three flows from the argument array. These are a form login that can
 * retry under a second domain prefix, a SAML exchange, and a three-step form login that captures
 * the redirect target. Each flow creates a java.net.CookieManager that accepts all cookies and
 * installs it as the process-wide default handler, so its connections store response cookies
 * there. The flow then reads that store, and getCookies groups the cookies per domain for the
 * reply sent through the CallbackContext.
 */
package cordova.plugins.portalauth;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalAuth extends CordovaPlugin {

    protected static final String LOG_TAG = "PortalAuth";

    /**
     * Arguments 0 and 1 are username and password. Argument 7 equal to "true" selects the intern
     * flow whatever the action, so such calls always return true; otherwise only the two known
     * actions return true. getString throws JSONException when an index it reads is missing,
     * including index 7 on every call.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        String username = args.getString(0);
        String password = args.getString(1);

        if (args.getString(7).equals("true")) {
            String resourceEndpoint = args.getString(8);
            String domain = args.getString(9);
            if (!domain.equals("")) {
                resourceEndpoint = domain + resourceEndpoint + "redirect_uri";
            }
            authenticateIntern(username, password, resourceEndpoint, true, callbackContext);
            ret = true;
        } else {
            switch (action) {
                case "authenticateCV": {
                    String portalEndpoint = args.getString(2);
                    String domainId = args.getString(3);
                    String applicationId = args.getString(4);
                    // The redirect endpoint is relative to the portal: argument 5 is appended to
                    // argument 2.
                    String redirectEndpoint = portalEndpoint + args.getString(5);
                    String headerKey = args.getString(6);
                    String authorisation = args.getString(10);
                    cvAuthenticate(username, password, portalEndpoint, domainId, applicationId, redirectEndpoint, headerKey, authorisation, callbackContext);
                    ret = true;
                }
                break;
                case "authenticateAgce": {
                    String resource = args.getString(2);
                    String resourceEndpoint = String.format(args.getString(3), resource);
                    String authenticationUrl = args.getString(4);
                    String cookieDomain = args.getString(5);
                    String language = args.getString(6);

                    agceAuthenticate(username, password, language, authenticationUrl, resourceEndpoint, cookieDomain, callbackContext);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Runs the SAML flow. The first request obtains a SAML response using the authorisation value,
     * and the second posts it and collects a session cookie; both use the same installed
     * CookieManager. Username and password are only checked for being non-empty here. Any failure
     * is reported as the exception's toString text, which includes its class name.
     */
    private void cvAuthenticate(String username, String password, String portalEndpoint, String domainId, String applicationId, String redirectEndpoint, String headerKey, String authorisation, CallbackContext callbackContext) {
        LOG.d(LOG_TAG, "cvAuthenticate username=" + username + " portalEndpoint=" + portalEndpoint);

        if (username == null || username.length() <= 0 || password == null || password.length() <= 0) {
            callbackContext.error("Expected one non-empty string argument.");
        } else {
            String cvInitiateSamlLoginUri = portalEndpoint + "/api/auth/saml_login_idp_initiated?domain_id=" + domainId;
            String cvSaml2PostUri = portalEndpoint + "/sso-agent/SAML2/POST";

            try {
                CookieManager manager = new CookieManager();
                manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                //set cookie manager to default for all future cookie opperation
                CookieHandler.setDefault(manager);

                // The body is assembled by string concatenation, so domainId and applicationId
                // must not contain characters that need JSON escaping.
                String samlResponse = cvInitiateSamlLogin(cvInitiateSamlLoginUri, "{\"domain_id\":\"" + domainId + "\", \"application_id\": \"" + applicationId + "\", \"json\": true}", authorisation);

                String cookie = cvSaml2Post(cvSaml2PostUri, samlResponse, manager);

                JSONObject response = new JSONObject();
                // headers takes the form "key=authorisation;cookie;"; e.g. headerKey H,
                // authorisation T and cookie s=v give "H=T;s=v;". With no session cookie found,
                // cookie is empty and the text ends in ";;".
                response.put("headers", String.format("%s=%s;%s;", headerKey, authorisation, cookie));
                response.put("redirectEndpoint", redirectEndpoint);
                response.put("cookies", getCookies(manager));
                callbackContext.success(response.toString());

            } catch (Exception e) {
                callbackContext.error(e.toString());
            }
        }
    }

    /**
     * POSTs JSON to urlString and returns the token field of the JSON reply, or throws an
     * Exception carrying the reply's message when success is false. A 4xx or 5xx status makes
     * getInputStream throw an IOException, so such replies surface as that exception, not as a
     * parsed message.
     */
    private String cvDomainAuthenticate(String urlString, String postData) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(urlString).openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
        con.setRequestProperty("Accept", "application/json");
        con.setUseCaches(false);
        con.setDoOutput(true);

        OutputStream os = con.getOutputStream();
        os.write(postData.getBytes(StandardCharsets.UTF_8));
        os.close();

        int responseCode = con.getResponseCode();
        LOG.d(LOG_TAG, "cvDomainAuthenticate responseCode=" + responseCode);

        StringBuilder content = new StringBuilder();
        con.getContent();

        try (
                InputStream i = con.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(i))
        ) {
            String inputLine;
            // Lines are joined without separators, which JSON parsing accepts because line breaks
            // between tokens are only whitespace.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        }

        JSONObject response = new JSONObject(content.toString());
        boolean success = response.getBoolean("success");
        if (!success) {
            String errorMsg = response.getString("message");
            LOG.d(LOG_TAG, "cvDomainAuthenticate errorMsg=" + errorMsg);
            throw new Exception(errorMsg);
        } else {
            return response.getString("token");
        }
    }

    /**
     * POSTs the JSON body with the Authorization header and reads the SAMLResponse field from the
     * JSON reply. The value is URL-encoded here because cvSaml2Post places it unchanged into a
     * form-encoded body.
     */
    private String cvInitiateSamlLogin(String urlString, String postData, String authorization) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(urlString).openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Authorization", authorization);
        con.setUseCaches(false);
        con.setDoOutput(true);

        OutputStream os = con.getOutputStream();
        os.write(postData.getBytes(StandardCharsets.UTF_8));
        os.close();

        int responseCode = con.getResponseCode();
        LOG.d(LOG_TAG, "cvInitiateSamlLogin responseCode=" + responseCode);

        StringBuilder content = new StringBuilder();
        con.getContent();

        try (
                InputStream i = con.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(i))
        ) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        }

        JSONObject response = new JSONObject(content.toString());
        String samlResponse = response.getString("SAMLResponse");

        return URLEncoder.encode(samlResponse, StandardCharsets.UTF_8.toString());
    }

    /**
     * Posts the encoded SAML response as a form, then scans the whole shared cookie store, not
     * only this reply, for cookies whose name starts with the session prefix. The last match in
     * store order wins and its HttpCookie text form is returned; an empty string means none
     * matched.
     */
    private String cvSaml2Post(String url, String samlResponse, CookieManager manager) throws Exception {
        String postData = "SAMLResponse=" + samlResponse;

        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", StandardCharsets.UTF_8.toString());
        con.setUseCaches(false);
        con.setDoOutput(true);

        OutputStream os = con.getOutputStream();
        os.write(postData.getBytes(StandardCharsets.UTF_8));
        os.close();

        int responseCode = con.getResponseCode();
        LOG.d(LOG_TAG, "cvSaml2Post responseCode=" + responseCode);

        con.getContent();

        String shibboleth = "";
        List<HttpCookie> cookies = manager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().startsWith("_shibsession_")) {
                shibboleth = cookie.toString();
            }
        }
        return shibboleth;
    }

    /**
     * Runs the three-step form login. A GET to the resource endpoint seeds the cookie store, a
     * POST of the credentials yields the redirect target, and the auth cookies for cookieDomain
     * are then read from the store. Each step has its own try block, and its error text is tagged
     * --1--, --2-- or --3-- so the failing step can be told apart.
     */
    private void agceAuthenticate(String username, String password, String language, String authenticationUrl, String resourceEndpoint, String cookieDomain, CallbackContext callbackContext) {
        LOG.d(LOG_TAG, "agceAuthenticate username=" + username + " resourceEndpoint=" + resourceEndpoint);

        if (username == null || username.length() <= 0 || password == null || password.length() <= 0) {
            callbackContext.error("Expected one non-empty string argument.");
        } else {
            String redirectEndpoint = null;
            CookieManager cookieManager = new CookieManager();
            try {
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                //set cookie manager for all future cookie opperation
                CookieHandler.setDefault(cookieManager);

                //first call to the resource endpoint to collect its cookies
                agceInitAuthenticate(resourceEndpoint, cookieManager);
            } catch (Exception e) {
                callbackContext.error("--1--" + e.toString());
            }

            try {
                // The language is sent under two field names and the credentials are URL-encoded
                // as UTF-8. This POST goes through the same default cookie handler, so session
                // cookies from its reply join the store.
                redirectEndpoint = agceLogin(authenticationUrl, "language=" + language + "&lang=" + language + "&userID=" + URLEncoder.encode(username, StandardCharsets.UTF_8.toString()) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8.toString()) + "&action=Log+In");
            } catch (Exception e) {
                callbackContext.error("--2--" + e.toString());
            }

            try {
                String cookie = agceGetAuthCookie(cookieDomain, cookieManager);

                JSONObject response = new JSONObject();
                response.put("headers", cookie);
                response.put("redirectEndpoint", redirectEndpoint);
                response.put("cookies", getCookies(cookieManager));
                callbackContext.success(response.toString());
            } catch (Exception e) {
                callbackContext.error("--3--" + e.toString());
            }
        }
    }

    /**
     * Requests the resource without following redirects, so cookies set on the first reply are
     * stored before any redirect. The stored cookies are only logged by domain and name, never by
     * value.
     */
    private void agceInitAuthenticate(String urlString, CookieManager cookieManager) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(urlString).openConnection();

        con.setRequestMethod("GET");
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("charset", StandardCharsets.UTF_8.toString());

        int responseCode = con.getResponseCode();
        LOG.d(LOG_TAG, "agceInitAuthenticate responseCode=" + responseCode);

        con.getContent();

        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();

        for (HttpCookie cookie : cookies) {
            LOG.d(LOG_TAG, "agceInitAuthenticate domain=" + cookie.getDomain() + " cookie=" + cookie.getName());
        }
    }

    /**
     * POSTs the credentials without following redirects and treats HTTP 302 as success, returning
     * its location header as the redirect target. Any other status, including other redirect
     * codes, reads the body instead. A line containing either error marker gives "Wrong
     * credentials", otherwise "No resource to redirect", thrown as an Exception.
     */
    private String agceLogin(String urlString, String postData) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(urlString).openConnection();

        con.setRequestMethod("POST");
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", StandardCharsets.UTF_8.toString());

        OutputStream os = con.getOutputStream();
        os.write(postData.getBytes(StandardCharsets.UTF_8));
        os.close();

        int responseCode = con.getResponseCode();
        LOG.d(LOG_TAG, "agceLogin responseCode=" + responseCode);

        con.getContent();

        if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode) {
            return con.getHeaderField("location");
        } else {
            boolean errorFound = false;
            try (
                    InputStream i = con.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(i))
            ) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.contains("passwordincorrect.error") || inputLine.contains("usernotfound.error")) {
                        errorFound = true;
                    }
                }
            }

            String errorMsg = errorFound ? "Wrong credentials" : "No resource to redirect";
            LOG.d(LOG_TAG, "agceAuthenticate errorMsg=" + errorMsg);
            throw new Exception(errorMsg);
        }
    }

    /**
     * Joins the text form of every stored cookie whose domain starts with prefixDomain and whose
     * text starts with one of the two session names, with ';' after each; e.g. two matches give
     * "PD-S-SESSION-ID=a;PD-ECC=b;". An empty string means no cookie matched.
     */
    private String agceGetAuthCookie(String prefixDomain, CookieManager cookieManager) {
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        StringBuilder authCookieBuilder = new StringBuilder();

        for (HttpCookie cookie : cookies) {
            LOG.d(LOG_TAG, "agceGetAuthCookie domain=" + cookie.getDomain() + " cookie=" + cookie.getName());
            if (cookie.getDomain().startsWith(prefixDomain) && (cookie.toString().startsWith("PD-S-SESSION-ID") || cookie.toString().startsWith("PD-ECC"))) {
                authCookieBuilder.append(cookie.toString());
                authCookieBuilder.append(";");
            }
        }
        return authCookieBuilder.toString();
    }

    /**
     * Groups every stored cookie by domain, adding a leading dot so "a.example" and ".a.example"
     * share one key, and joins the text forms with ';' in store order. For example, x=1 on
     * a.example and y=2 on .a.example give {".a.example": "x=1;y=2"}.
     */
    private JSONObject getCookies(CookieManager cookieManager) throws JSONException {
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        Map<String, String> domainCookieMap = new HashMap<>();

        for (HttpCookie cookie : cookies) {
            String domain = cookie.getDomain();
            String c = cookie.toString();
            if (!domain.startsWith(".")) {
                domain = "." + domain;
            }
            LOG.d(LOG_TAG, "getCookies domain=" + domain + " name=" + cookie.getName());
            String existing = domainCookieMap.get(domain);
            if (existing != null) {
                c = existing + ";" + c;
            }
            domainCookieMap.put(domain, c);
        }

        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : domainCookieMap.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Posts the credentials as a form using a fresh cookie manager and judges success only by
     * whether any cookie was stored, not by the status code. With no cookies and tryOtherDomain
     * set, it retries once with the other domain prefix and passes false, so the retry cannot
     * recurse again. A second empty result reports "Wrong credentials".
     */
    private void authenticateIntern(String username, String password, String resourceEndpoint, boolean tryOtherDomain, CallbackContext callbackContext) {
        try {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            //set cookie manager for all future cookie opperation
            CookieHandler.setDefault(cookieManager);
            HttpsURLConnection con = (HttpsURLConnection) new URL(resourceEndpoint).openConnection();

            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            // Redirects are not followed, so only the login reply itself is fetched and its
            // cookies stored.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", StandardCharsets.UTF_8.toString());

            String postData = String.format("UserName=%s&Password=%s&AuthMethod=FormsAuthentication", URLEncoder.encode(username, StandardCharsets.UTF_8.toString()), URLEncoder.encode(password, StandardCharsets.UTF_8.toString()));

            OutputStream os = con.getOutputStream();
            os.write(postData.getBytes(StandardCharsets.UTF_8));
            os.close();

            int responseCode = con.getResponseCode();
            LOG.d(LOG_TAG, "auth intern responseCode=" + responseCode);

            con.getContent();

            JSONObject response = new JSONObject();
            // OkIntern is a fixed marker value in place of a real endpoint for this flow.
            response.put("redirectEndpoint", "OkIntern");
            JSONObject cookies = getCookies(cookieManager);
            if (cookies.length() == 0 && tryOtherDomain) {
                // try other domain
                String otherDomainUsername = getOtherDomain(username);
                authenticateIntern(otherDomainUsername, password, resourceEndpoint, false, callbackContext);
            } else if (cookies.length() == 0) {
                callbackContext.error("Wrong credentials");
            } else {
                response.put("cookies", cookies);
                callbackContext.success(response.toString());
            }
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    String getOtherDomain(String username) {
        if (username.contains("CNH1")) {
            return "CNH2\\" + username.split("\\\\")[1]; // looking for the user name after \ (split on \)
        } else {
            return "CNH1\\" + username.split("\\\\")[1];
        }
    }
}
