/*
 * Exposes a single getCookie action that returns the WebView cookie string for a URL; any other
 * action returns false.
 */
package cordova.plugins.cookies;

import android.webkit.CookieManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CookiesPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {

        if (action.equals("getCookie")) {
            getCookie(args, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * optString gives an empty string for a missing argument 0, so that case is rejected with "URL
     * missing." before the lookup is queued on Cordova's thread pool.
     */
    private void getCookie(JSONArray args, final CallbackContext callbackContext) {

        final String url = args.optString(0);

        if (url == null || url.length() == 0) {
            callbackContext.error("URL missing.");
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The result is the cookie header text for the URL as the shared
                    // android.webkit.CookieManager formats it.
                    String cookieString = cookieManager.getCookie(url);
                    callbackContext.success(cookieString);
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }
}
