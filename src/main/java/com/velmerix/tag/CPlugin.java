/*
 * Base Cordova plugin that routes JavaScript calls to registered ActionPlugin objects. The
 * "pluginChannel" action stores the callback as Logger's shared channel. Every Logger call writes
 * to that channel, so it must be registered before other actions log anything. The "execute"
 * action takes a tag and optional params. executeInternal then stores request, currentArgs and url
 * and runs exec and then the given command on the action whose name matches the tag. Permissions
 * are read from currentArgs and requested through Cordova, and results go back through the stored
 * callbackContext or as events on the channel.
 */
package com.velmerix.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CPlugin extends Callback {

    /**
     * paramsToJson wraps this field under "data". The local params in execute is a different
     * variable.
     */
    public JSONObject params = new JSONObject();
    protected static final String INIT = "pluginInit";
    protected static final String EXECUTE = "execute";
    /**
     * Filled by permitions() with full permission names and checked by hasPermisssion.
     */
    protected ArrayList<String> permissions = new ArrayList();
    protected List<IntentFilter> intentFilters = new ArrayList();
    protected JSONObject currentArgs = new JSONObject();
    protected JsonMap response = new JsonMap();
    protected String request = "";
    protected String url = "";
    /**
     * With a limit of 1, the first restartPlugin call raises the counter to 1 and passes. The
     * second raises it to 2, resets it to 0 and throws, so every second call fails.
     */
    protected int restartLimit = 1;
    protected int restartCounter = 0;
    /**
     * Order matters: find falls back to the first element when no name matches.
     */
    protected ArrayList<ActionPlugin> actionableObjects = new ArrayList();
    /**
     * The action chosen by the latest find call, which method then commands.
     */
    public ActionPlugin m = null;
    protected PendingIntent pendingIntent = null;
    protected Intent savedIntent = null;
    protected android.nfc.Tag tagCard = null;

    public CPlugin() {

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);
    }

    /**
     * The back-reference lets the action reach this plugin.
     */
    public void add(ActionPlugin obj) {
        obj.plugin = this;
        actionableObjects.add(obj);
    }

    public Object onMessage(String id, Object data) {
        super.onMessage(id, data);
        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e(TAG, "onActivityResult", requestCode, resultCode, data);
    }


    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The context is stored before dispatch, so later success and permission results answer
        // this call.
        this.callbackContext = callbackContext;
        try {
            // Only this action name ignores case. "pluginInit" and "execute" must match exactly.
            if (action.equalsIgnoreCase("pluginChannel")) {
                Logger.channelCallback = callbackContext;
                return true;
            }

            if (action.equals(INIT)) {
                pluginInit(callbackContext);
                return true;
            }

            if (action.equals(EXECUTE)) {
                String tag = args.getString(0);
                // Missing args[1] gives an empty params object. When present, it is copied through
                // JsonMap into a new JSONObject.
                JSONObject params = JsonMap.create().toJson();
                if (args.length() > 1) {
                    params = JsonMap.create(args.getJSONObject(1)).toJson();
                }
                return executeInternal(tag, params);
            }
        } catch (Exception e) {
            Logger.e("Exception on execute", errors(e));
        }
        // Reached for an unknown action or after a caught exception, so the call reports false to
        // Cordova.
        return false;
    }

    public boolean executeInternal(String tag, JSONObject params) throws Exception {
        request = tag;
        currentArgs = params;
        url = currentArgs.optString("url", "");
        Logger.e("NFC with args",tag,currentArgs);
        // An empty tag returns false before any dispatch, but request, currentArgs and url have
        // already been replaced.
        if (tag.equals("")) return false;
        String _command = currentArgs.optString("command", "");
        // Both calls re-run find on the same tag. For example, tag "read" with
        // {"command":"complete"} runs exec and then complete on the action named "read", or on the
        // first action if none is named "read".
        method(request,"exec");
        method(request,_command);
        return true;
    }

    public void restartPlugin()throws Exception{
        restartCounter++;
        if (restartCounter > restartLimit) {
            restartCounter = 0;
            throw new Exception("limit");
        }
    }

    protected abstract void pluginInit(CallbackContext callbackContext);

    protected JSONObject paramsToJson() {
        return (JsonMap.create()
                .put("data", params)
                .toJson());
    }

    public void eventExtra(JsonMap params) {

    }

    protected void proccessRequest() throws Exception {
        // Each request starts with a fresh response. The base class does nothing further, even
        // when request is non-empty.
        response = JsonMap.create();
        if ("".equals(request)) return;
    }

    protected abstract void pluginStart() throws JSONException;

    protected void onValidIntent(String tag) {
        Logger.e(TAG, "tag::nfc:intent");
        // Any exception from proccessRequest is swallowed, so intent handling continues without
        // reporting it.
        try {
            proccessRequest();
        } catch (Exception e) {

        }
    }

    protected JSONObject getData() {
        try {
            // Returns the "params" entry. If that entry is missing or not a JSON object, an empty
            // object is returned.
            if (currentArgs.has("params"))
                return currentArgs.getJSONObject("params");
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    protected void call(String tag) throws Exception {
    }

    protected void checkParams() throws Exception {
    }

    protected Activity getActivity() {
        return cordova.getActivity();
    }

    protected Intent getIntent() {
        return getActivity().getIntent();
    }

    protected void setIntent(Intent intent) {
        getActivity().setIntent(intent);
    }

    protected IntentFilter[] getIntentFilters() {
        return intentFilters.toArray(new IntentFilter[intentFilters.size()]);
    }

    protected Boolean recycledIntent(Intent intent) {
        // An intent replayed from the recent-apps history carries this flag and is reported as
        // recycled.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            Log.e(TAG, "Launched from history, killing recycled intent");
            return true;
        }
        return false;
    }

    protected PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public static String[] GetStringArray(ArrayList<String> arr) {
        // declaration and initialise always a string
        String str[] = new String[arr.size()];
        for (int j = 0; j < arr.size(); j++) {
            str[j] = arr.get(j);
        }
        return str;
    }

    public void requestPermissions(int requestCode) {
        Logger.e(TAG, "REQUEST OF PERMITIONS!");
        PermissionHelper.requestPermissions(this, requestCode, GetStringArray(permissions));
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        Logger.e(TAG, "RESULTS OF PERMITIONS!");
        // The first denied result sends ILLEGAL_ACCESS_EXCEPTION on the stored context and stops.
        // When every permission is granted, nothing is sent.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Logger.e(TAG, "Permission Denied!");
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                callbackContext.sendPluginResult(result);
                return;
            }
        }
    }

    public boolean hasPermisssion() {
        // An empty permission list returns true.
        for (String p : permissions) {
            if (!cordova.hasPermission(p)) {
                Logger.e(TAG, "HAS PERMITIONS FALSE!");
                return false;
            }
        }
        return true;
    }

    public void sendSuccess(JSONObject tag, JSONObject data) {
        Logger.sendSuccess(tag, data);
    }

    public void sendEvent(String type, JsonMap params) {
        // For example, sendEvent("read", p) sends
        // {"type":"read","result":{"data":p,"request":<tag>}}. eventExtra may add entries to
        // result before it is wrapped.
        JsonMap result = JsonMap.create().put("data", params.toJson()).put("request", request);
        eventExtra(result);
        JsonMap responseEvent = JsonMap.create()
                .put("type", type)
                .put("result", result);
        Logger.sendChannel(responseEvent);
    }

    protected boolean permitions() {
        try {
            // The list is rebuilt on each call. If "permitions" is missing, optJSONArray gives
            // null and length() throws. The catch then leaves the list empty, so hasPermisssion
            // returns true.
            permissions = new ArrayList();
            JSONArray _permitions = currentArgs.optJSONArray("permitions");
            if (_permitions.length() > 0) {
                for (int i = 0; i < _permitions.length(); i++) {
                    // Short names are prefixed. For example, "NFC" becomes
                    // "android.permission.NFC".
                    permissions.add("android.permission." + _permitions.getString(i));
                }
            }
        } catch (Exception e) {
        }
        if (!hasPermisssion()) {
            Logger.e(TAG, "permitions", "args", currentArgs);
            requestPermissions(0);
            // False means permissions were requested and the caller should not go on yet.
            return false;
        }
        return true;
    }

    protected void find(String name, ArrayList<ActionPlugin> actions) {
        for (ActionPlugin action : actions) {
            if (action.name.equals(name)) {
                m = action;
                return;
            }
        }
        // With no match the first registered action is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        m = actions.get(0);
    }

    protected void method(String call, String method) {
        find(call, actionableObjects);
        Logger.e(TAG, "find name:", call, m.name);
        m.command(method);
    }

    private String errors(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
