/*
 * Loads this project's plugins the way a Cordova app's activity would, using the real
 * PluginManager inside a Robolectric AppCompatActivity, and turns each asynchronous plugin answer
 * into a plain return value. The web view is subclassed so sendPluginResult files every result
 * under its callback id in a shared map. exec makes a new id, dispatches the call, then keeps
 * running the main looper until that id's result shows up or the wait runs out. The constructor
 * finishes all setup, including PluginManager.init, so exec can be called as soon as it returns.
 */
package cordova.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/** What a Cordova app's activity does to load this project's plugins, with the framework's own classes. */
public class CordovaHost {

    /** Attaching an AppCompatActivity preloads drawables from androidx.appcompat.R, which only an app's Gradle build generates. */
    @Implements(className = "androidx.appcompat.widget.AppCompatDrawableManager")
    public static class ShadowAppCompatDrawableManager {
        @Implementation
        protected static void preload() {
        }
    }

    /**
     * Concurrent because a plugin may send its result from a thread other than the one polling in
     * exec.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /**
     * Counter that makes each callback id unique within one host; only exec changes it.
     */
    private int calls;
    public final AppCompatActivity activity;
    public final CordovaWebViewImpl webView;
    public final PluginManager pluginManager;

    public CordovaHost() throws Exception {
        // get() hands back the created activity without driving its lifecycle callbacks.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, new CordovaPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
            }
        };
        ConfigXmlParser parser = new ConfigXmlParser();
        // Read relative to the working directory, so tests must run from the project root where
        // plugin.xml lives.
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            // The parser collects the feature entries, which become the PluginManager's
            // service-name-to-class table that pluginXmlRegistersTheThreeServices checks.
            parser.parse(xml);
        }
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        // Must run before exec or getPlugin.
        pluginManager.init();
    }

    /** What the page's cordova.exec(success, error, service, action, args) does; returns what reaches the page. */
    public PluginResult exec(String service, String action, String argsJson) throws InterruptedException {
        // Pre-increment, so a host's first CookiesPlugin call gets "CookiesPlugin1" and its next
        // "CookiesPlugin2".
        String callbackId = service + ++calls;
        pluginManager.exec(service, action, callbackId, argsJson);
        // At most 500 rounds of 10 ms sleep, about five seconds; idle() runs tasks the plugin
        // posted to the main thread, such as WebView work, which could not otherwise progress.
        for (int i = 0; i < 500 && !results.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Null when no result arrived in time.
        return results.get(callbackId);
    }
}
