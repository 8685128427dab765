/*
 * Exposes WebView cookie operations to JavaScript through Cordova. execute sends each action name
 * to a private helper, and an unknown name returns false so Cordova reports it as unsupported.
 * parse turns the JSON arguments into maps from domain to cookie string. The helpers then write to
 * or read the shared android.webkit.CookieManager singleton, so cookies set here are visible to
 * every WebView in the process. Work that touches views runs on the UI thread and cookie reads run
 * on Cordova's thread pool. showWebPage and openNewWebView both build a new WebView into the
 * inAppWebView field, replacing any earlier one.
 */
package cordova.plugins.cookiemanager;

import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CordovaCookieManager extends CordovaPlugin {

    /**
     * Text that parse and injectCookies treat as an absent value; parse returns null for it
     * instead of a map.
     */
    private static final String NULL = "null";
    /**
     * Context of the most recent execute call; only openNewWebView reads it, to report errors, so
     * it belongs to whichever call came last.
     */
    private CallbackContext callbackContext;
    /**
     * WebView created by showWebPage or openNewWebView; each of those calls replaces the reference
     * with a new view.
     */
    private WebView inAppWebView;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (action.equals("add")) {
            String url = args.getString(0);
            // Arguments 1 and 2 are optional JSON objects; parse turns them into maps of header
            // name to value and of domain to cookie string.
            HashMap<String, String> headers = parse(args.optString(1));
            HashMap<String, String> cookies = parse(args.optString(2));

            // The runnable runs on the UI thread, so the runOnUiThread call inside showWebPage
            // runs its view setup at once instead of queuing it, and success is sent only after
            // the new WebView has been added to the window.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    System.out.println("COOKIEMANAGER - Before showWeb");
                    showWebPage(url, headers, cookies);
                    System.out.println("COOKIEMANAGER - ENDOF JAVA");

                    callbackContext.success("{success:true}");
                }
            });
            return true;
        } else if (action.equals("allowCookies")) {
            // webView is the CordovaWebView inherited from CordovaPlugin, the view that hosts the
            // calling page.
            allowCookies(callbackContext, webView);
            return true;

        } else if (action.equals("addCookies")) {
            HashMap<String, String> cookies = parse(args.optString(0));
            // optBoolean yields false when argument 1 is absent, which selects the prefix-based
            // attribute branch in addCookies.
            boolean isIveco = args.optBoolean(1);
            addCookies(cookies, isIveco, callbackContext, webView);
            return true;

        } else if (action.equals("clearAllCookies")) {
            clearAllCookies(callbackContext, webView);
            return true;

        } else if (action.equals("getCookie")) {
            getCookie(args.getString(0), callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Reads the cookie header value stored for url on Cordova's thread pool, so the lookup runs
     * off the thread that called execute; an empty url is rejected before any work is queued.
     */
    private void getCookie(final String url, final CallbackContext callbackContext) {

        if (url == null || url.length() == 0) {
            callbackContext.error("URL missing.");
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookieString = cookieManager.getCookie(url);
                    callbackContext.success(cookieString);
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the shared CookieManager to drop every cookie. Removal is asynchronous, and its
     * callback starts a thread that flushes the cleared store to disk. success is sent right after
     * the request is made, before removal has finished.
     */
    private void clearAllCookies(CallbackContext callbackContext, CordovaWebView webView) {

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

                Thread t = new Thread() {
                    public void run() {
                        CookieManager mgr = CookieManager.getInstance();
                        mgr.flush();
                    }
                };
                t.start();

            }
        });
        callbackContext.success();
    }

    /**
     * Enables cookies on the shared CookieManager and third-party cookies for the hosting WebView.
     * The engine view is cast to android.webkit.WebView, so an engine with another view type
     * throws ClassCastException, which is reported through error.
     */
    private void allowCookies(CallbackContext callbackContext, CordovaWebView cordovaWebView) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    WebView webView = (WebView) cordovaWebView.getEngine().getView();

                    CookieManager.getInstance().setAcceptCookie(true);
                    // setAcceptThirdPartyCookies exists only from API 21, so older devices get
                    // only the global accept flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                    }
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    private void addCookies(HashMap<String, String> cookiesMap, final boolean isIveco, CallbackContext callbackContext, CordovaWebView cordovaWebView) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    WebView webView = (WebView) cordovaWebView.getEngine().getView();

                    CookieManager.getInstance().setAcceptCookie(true);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

                   
                    if (cookiesMap != null) {
                        for (Map.Entry<String, String> entry : cookiesMap.entrySet()) {

                            String domain = entry.getKey();
                            String cookieString = entry.getValue();


                            // split keeps any space after a semicolon, so with "x=1; JSESSIONID=z"
                            // the second piece starts with a space, fails every prefix test below
                            // and takes the plain branch.
                            String[] splitCookieString = cookieString.split(";");

                            for (String splitedCookie : splitCookieString) {
                                // With isIveco every piece, whatever its name, goes to the https
                                // URL of the domain with path, secure and SameSite=None attributes
                                // appended.
                                if(isIveco){
                                CookieManager.getInstance().setCookie(("https://"+domain), splitedCookie + ";domain:" + domain + ";path=/;secure;SameSite=None");
                                Log.i("COOKIE", "Injected cookie : " +  domain + " ->" + splitedCookie.split("=")[0]);

                                }else{
                                    // Without isIveco the attributes depend on the cookie name
                                    // prefix. Only the four listed prefixes are set against an
                                    // https URL; any other piece is set against the bare domain
                                    // key as given.
                                    if(splitedCookie.startsWith("PD-S-SESSION-ID")){
                                        CookieManager.getInstance().setCookie(("https://"+domain), splitedCookie + ";secure;SameSite=None;HttpOnly");
                                    }
                                    else if(splitedCookie.startsWith("PD-ECC")){
                                        CookieManager.getInstance().setCookie(("https://"+domain), splitedCookie+ ";secure;HttpOnly");
                                    }
                                    else if(splitedCookie.startsWith("JSESSIONID")){
                                        CookieManager.getInstance().setCookie(("https://"+domain), splitedCookie+ ";secure");
                                    }

                                    else if(splitedCookie.startsWith("BIGip")){
                                        CookieManager.getInstance().setCookie(("https://"+domain), splitedCookie+ ";secure;HttpOnly");
                                    }

                                    else{
                                        CookieManager.getInstance().setCookie(domain, splitedCookie);
                                    }
                                    // Only the name part before the first '=' is logged, so cookie
                                    // values stay out of the log.
                                    Log.i("COOKIE", "Injected cookie : " +  domain + " ->" + splitedCookie.split("=")[0]);
                                }

                            }
                        }
                        // Also reached when the map is empty, in which case nothing was injected.
                        callbackContext.success("Cookies injected");
                    } else {
                        callbackContext.error("Cookies empty.");
                    }

                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Builds, on the UI thread, a WebView that loads a fixed portal page inside a new layout and
     * stores it in inAppWebView. Errors go to the callbackContext field, so they reach whichever
     * JavaScript call came last.
     */
    private void openNewWebView() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {

                    LinearLayout webViewLayout = new LinearLayout(cordova.getActivity());

                    System.out.println("COOKIEMANAGER - Cookies");

                    inAppWebView = new WebView(cordova.getActivity());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(inAppWebView, true);
                    }
        
                    System.out.println("COOKIEMANAGER - Inject Cookie");

                    inAppWebView.loadUrl("https://portal.example/Portal/ETIM/ssogw.html?VIN=00000000000000000&allowNav=false&language=EN");

                    inAppWebView.setId(6);
                    RelativeLayout relativeLayout = new RelativeLayout(cordova.getActivity());
                    relativeLayout.addView(inAppWebView);

                    webViewLayout.addView(relativeLayout);

                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Converts the text of a flat JSON object into a String map. The literal "null" yields null,
     * which callers treat as no map. Text that fails to parse is logged, and whatever was
     * collected so far, usually an empty map, is returned. Each value is cast to String, so a
     * number or nested-object value throws ClassCastException instead of being converted.
     */
    private HashMap<String, String> parse(String object) {

        if (object.equals(NULL)) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        JSONTokener tokener = new JSONTokener(object);
        try {
            JSONObject jsonObject = new JSONObject(tokener);
            Iterator<String> iterator = jsonObject.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                map.put(key, (String) jsonObject.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Shows url full-screen in a fresh WebView over the activity content, with only the given
     * cookies present: stored cookies are cleared, the new ones injected, then the page loads with
     * headers. The work is posted to the UI thread; when called from that thread, as execute does,
     * it runs before this method returns. The return value is always the empty string.
     */
    public String showWebPage(String url, HashMap<String, String> headers, HashMap<String, String> cookies) {


       
            Runnable showWeb = new Runnable() {
                @Override
                public void run() {


        LinearLayout webViewLayout = new LinearLayout(cordova.getActivity());

        System.out.println("COOKIEMANAGER - Cookies");

        inAppWebView = new WebView(cordova.getActivity());
        // Clearing comes before injectCookies so that the page sees only the cookies passed in
        // this call.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(inAppWebView, true);
        }

        System.out.println("COOKIEMANAGER - Inject Cookie");
        injectCookies(cookies);
        // loadUrl comes after injection so that the first request already carries the injected
        // cookies.
        inAppWebView.loadUrl(url, headers);

        inAppWebView.setId(6);
        RelativeLayout relativeLayout = new RelativeLayout(cordova.getActivity());
        relativeLayout.addView(inAppWebView);

        webViewLayout.addView(relativeLayout);
        // addContentView layers the layout over the existing activity content, filling the window,
        // without removing the Cordova view.
        cordova.getActivity().getWindow().addContentView(webViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
               


            }
        };
        cordova.getActivity().runOnUiThread(showWeb);


        return "";

    }

    /**
     * Sets each cookie piece against the domain key exactly as given, with no scheme or attributes
     * added. Entries with a null cookie string or a null, empty or "null" domain are skipped, and
     * a null map sets nothing.
     */
    private void injectCookies(HashMap<String, String> cookies) {

        CookieManager cookieManager = CookieManager.getInstance();

        if (cookies != null) {
            for (Map.Entry<String, String> entry : cookies.entrySet()) {

                String domain = entry.getKey();
                String cookieString = entry.getValue();

                if (cookieString != null && domain != null && !domain.equals(NULL) && !domain.equals("")) {
                    String[] splitCookieString = cookieString.split(";");
                    for (String splitedCookie : splitCookieString) {
                        cookieManager.setCookie(domain, splitedCookie);
                    }
                }
            }
        }
    }

}
