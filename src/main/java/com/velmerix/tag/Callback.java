/*
 * A Cordova plugin base that keeps the CallbackContext of the current call. Each success overload
 * hands its value to that context and then calls the finishSuccess hook.
 */
package com.velmerix.tag;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class Callback extends CordovaPlugin {

    /**
     * Assigned by CPlugin.execute. It must be set before any success call, or the call throws
     * NullPointerException.
     */
    protected CallbackContext callbackContext;
    protected String TAG = "TagPlugin";

    public void success(JSONObject obj) {
        callbackContext.success(obj);
        finishSuccess();
    }

    public void success(JsonMap map) {
        callbackContext.success(map.toJson());
        finishSuccess();
    }

    public void success(String string) {
        callbackContext.success(string);
        finishSuccess();
    }

    public void success(JSONArray array) {
        callbackContext.success(array);
        finishSuccess();
    }

    public void success(byte[] array) {
        callbackContext.success(array);
        finishSuccess();
    }

    public void success(int i) {
        callbackContext.success(i);
        finishSuccess();
    }

    public void success() {
        callbackContext.success();
        finishSuccess();
    }

    /**
     * Runs after every success overload. The base version only logs, and subclasses can override
     * it.
     */
    public void finishSuccess() {
        Logger.e(TAG, "finishSuccess");
    }

}
