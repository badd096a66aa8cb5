package com.velmerix.tag;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of Cordova, as cordova.js plays it: the host activity after loadUrl, the
 * _cordovaNative bridge in polling mode, and the messages that the native side queues for it.
 */
public class CordovaPage {

    public static final String URL = "file:///android_asset/www/index.html";

    public final ActivityController<CordovaActivity> controller;
    /** Every message the page received, in order, as "S11 callbackId payload". */
    public final List<String> messages = new ArrayList<>();
    private final ExposedJsApi bridge;
    private final int secret;
    private int nextId = 0;

    public CordovaPage() throws Exception {
        // The phone has NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The activity must be set up before loadUrl creates the web view that holds the bridge.
        controller = Robolectric.buildActivity(CordovaActivity.class).setup();
        controller.get().loadUrl(URL);
        // appView has no public getter, so it is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
        WebView webView = (WebView) appView.getView();
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt makes the native side return the bridge secret; every later bridge
        // call must pass it.
        webView.getWebChromeClient().onJsPrompt(webView, URL, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // Mode 0 is the polling mode: queued messages wait until poll takes them.
        bridge.setNativeToJsBridgeMode(secret, 0);
    }

    /** cordova.exec(ok, fail, "Tag", action, args); gives the call's callback id. */
    public String exec(String action, Object... args) throws Exception {
        // Callback ids run Tag1, Tag2, and so on, one per call.
        String id = "Tag" + (++nextId);
        // exec returns the messages queued during the call; poll then takes any queued after it.
        collect(bridge.exec(secret, "Tag", action, id, new JSONArray(Arrays.asList(args)).toString()));
        poll();
        return id;
    }

    /** Opens the channel and starts the plugin, as a page does first. */
    public String start() throws Exception {
        String channel = exec("pluginChannel");
        exec("pluginInit", new JSONObject());
        return channel;
    }

    /** An NFC intent with the tag reaching the host activity. */
    public void tap(android.nfc.Tag tag) throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        controller.newIntent(intent);
        poll();
    }

    /** The payloads that reached one callback, in order. */
    public List<String> sentTo(String callbackId) {
        List<String> out = new ArrayList<>();
        for (String m : messages) {
            // A limit of 3 keeps spaces inside the payload; "S11 Tag1 a b" becomes "S11 a b".
            String[] parts = m.split(" ", 3);
            if (parts.length == 3 && parts[1].equals(callbackId)) {
                out.add(parts[0] + " " + parts[2]);
            }
        }
        return out;
    }

    /** The channel's messages of one type (log, error, tag-intent, tag-success...). */
    public List<JSONObject> channel(String callbackId, String type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String m : sentTo(callbackId)) {
            // Drops the status prefix before the first space.
            JSONObject json = new JSONObject(m.substring(m.indexOf(' ') + 1));
            if (type.equals(json.optString("type"))) {
                out.add(json);
            }
        }
        return out;
    }

    /** The results of the channel's events (JSON text) or errors (objects) of one type. */
    public List<JSONObject> results(String callbackId, String type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject event : channel(callbackId, type)) {
            // Events carry their result as JSON text, so it is parsed a second time.
            out.add(new JSONObject(event.getString("result")));
        }
        return out;
    }

    /** The channel's log lines, in order. */
    public List<String> logs(String callbackId) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject log : channel(callbackId, "log")) {
            out.add(log.getString("message"));
        }
        return out;
    }

    /** Takes the messages queued since the last call, as cordova.js polls for them. */
    public void poll() throws Exception {
        collect(bridge.retrieveJsMessages(secret, false));
    }

    private void collect(String packed) {
        // The packed text is repeated "<length> <message>": "5 hello3 abc" gives "hello" then
        // "abc".
        while (packed != null && !packed.isEmpty()) {
            int space = packed.indexOf(' ');
            int end = space + 1 + Integer.parseInt(packed.substring(0, space));
            messages.add(packed.substring(space + 1, end));
            packed = packed.substring(end);
        }
    }
}
