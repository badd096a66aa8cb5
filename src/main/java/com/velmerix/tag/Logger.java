/*
 * A static sink that sends every log, state and event message to JavaScript as an OK PluginResult
 * on the single channel callback. CPlugin.execute registers that callback for the "pluginChannel"
 * action. Each message is a JSON object whose "type" tells the receiver which kind it is: log,
 * state, state_error, error or success.
 */
package com.velmerix.tag;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class Logger {

    protected static final String TAG = "Logger";
    /**
     * Null until "pluginChannel" has been executed. Any send before that throws
     * NullPointerException.
     */
    protected static CallbackContext channelCallback;
    protected static final String CHANNEL = "pluginChannel";

    public static void sendChannel(JsonMap response) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, response.toJson());
        // keepCallback lets the one JavaScript callback receive many messages instead of being
        // closed after the first.
        r.setKeepCallback(true);
        channelCallback.sendPluginResult(r);
    }

    /**
     * Every argument is stringified and joined, so callers can pass tags, objects and stack traces
     * in one call.
     */
    public static <E> void e(E... args) {
        JsonMap responseEvent = JsonMap.create()
                .put("message", arrayToString(args))
                .put("type", "log");
        sendChannel(responseEvent);
    }

    public static <E> void state(E... args) {
        JsonMap responseEvent = JsonMap.create()
                .put("message", arrayToString(args))
                .put("type", "state");
        sendChannel(responseEvent);
    }

    public static <E> void stateError(E... args) {
        JsonMap responseEvent = JsonMap.create()
                .put("message", arrayToString(args))
                .put("type", "state_error");
        sendChannel(responseEvent);
    }

    /**
     * After sending {"type":"error","result":{"code":code}}, this always throws, which aborts the
     * caller's flow. For example, code "410" is sent and then the exception follows.
     */
    public static void sendShortError(String code) throws Exception {
        JsonMap responseEvent = JsonMap.create().put("type", "error").put("result",
                JsonMap.create().put("code", code).toJson());
        sendChannel(responseEvent);
        throw new Exception("send error");
    }

    public static void sendSuccess(JSONObject tag, JSONObject data) {
        JsonMap responseEvent = JsonMap.create()
                .put("type", "success")
                .put("message", "success callback")
                .put("data", data)
                .put("tag", tag);
        sendChannel(responseEvent);
    }

    /**
     * Returns the full stack trace as text so it can travel in a message.
     */
    public static String toString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Joins the items with ", ", e.g. {"a", 1} gives "a, 1"; a null item shows as "null".
     */
    public static <E> String arrayToString(E[] ob) {
        String result = "";
        try{
            for (E i: ob) {
                result += String.valueOf(i) +", ";
            }
            // Removes the trailing ", " left by the loop. An empty array leaves "", and a null
            // array is caught and also returns "".
            if (result != null && result.length() > 0)
                result = result.substring(0, result.length() - 2);
        }catch(NullPointerException e){

        }

        return result;
    }

    /**
     * Returns the current thread's method names, each preceded by a newline.
     */
    private static String trace(){
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String result = "";
        for (StackTraceElement i: stackTraceElements){
            result += "\n"+i.getMethodName();
        }
        return  result;
    }

}
