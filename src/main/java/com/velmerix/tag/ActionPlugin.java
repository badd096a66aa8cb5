/*
 * A named action that CPlugin picks and drives by method name. process, onData and complete each
 * call an overridable *Function hook and catch any exception, logging its stack trace through
 * Logger. command invokes any public no-argument method by its name through reflection. The plugin
 * field links the action back to the CPlugin that registered it.
 */
package com.velmerix.tag;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Plugin Class for heritance
 */
public class ActionPlugin {

    /**
     * Set by CPlugin.add when the action is registered, and null before that.
     */
    public CPlugin plugin = null;
    public String next_intent = null;
    public String name = null;

    public ActionPlugin(String _name) {
        name = _name;
    }

    public void process() {
        try {
            processFunction(this);
        } catch (Exception e) {
            Logger.e("Exception ActionPlugin on process", errors(e));
        }
    }

    /**
     * The default hook only logs. Subclasses override it, and anything they throw is caught and
     * logged by process.
     */
    public void processFunction(ActionPlugin action) throws Exception {
        Logger.e("Process on " + name);
    }

    public void onData(String data) {
        try {
            onDataFunction(this, data);
        } catch (Exception e) {
            Logger.e("Exception ActionPlugin on onData", errors(e));
        }
    }

    public void onDataFunction(ActionPlugin action, String tagData) throws Exception {
        Logger.e("onData on " + name, tagData);
    }

    public void complete() {
        try {
            completeFunction(this);
        } catch (Exception e) {
            Logger.e("Exception ActionPlugin on complete", errors(e));
        }
    }

    public void completeFunction(ActionPlugin action) throws Exception {
        Logger.e("complete on " + name);
    }

    /**
     * CPlugin.executeInternal always invokes exec by name before the requested command, so this
     * empty body makes that first call a no-op unless a subclass overrides it.
     */
    public void exec() {

    }

    public void command(String method) {
        String output = "";
        // An empty command name falls back to process. For example, {"command":""} runs exec and
        // then process.
        if (method.equals("")) {
            method="process";
        }
        try {
            // Passing null parameter types looks up a public method that takes no arguments,
            // including inherited ones such as complete. A missing name lands in the catch below.
            Method _invocator = getClass().getMethod(method, (Class<?>[]) null);
            Logger.e("INVOKING!::", method);
            _invocator.invoke(this);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // To help diagnose a bad name, the error log lists the signature of every public
            // method.
            Method[] methods = getClass().getMethods();
            for (int i=0; i < methods.length; i++) {
                output += methods[i].toString() + "\n";
            }
            Logger.e("ERROR ON INVOKING!", getClass().getName(), errors(e), output);
        }
    }

    private String errors(Exception e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
