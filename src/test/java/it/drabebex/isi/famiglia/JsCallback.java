package it.drabebex.isi.famiglia;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/** Plays the app's JavaScript caller: keeps the last result that JavaScript would receive. */
public class JsCallback extends CallbackContext {
    public PluginResult result;

    public JsCallback() {
        super("js", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        result = pluginResult;
    }
}
