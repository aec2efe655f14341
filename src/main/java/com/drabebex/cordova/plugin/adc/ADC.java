/*
 * Cordova plugin that handles four JavaScript actions: it wipes web storage, cache, history and
 * cookies; it stores or reads a privacy flag in private shared preferences; or it starts a login
 * activity for a given URL. pluginInitialize sets the static fields holding the instance, the
 * Cordova interface and the activity, and onDestroy clears them, so login relies on initialization
 * having run. The login answer comes back through onActivityResult with request code 0, where
 * AdcWebViewActivity's extras are wrapped in a Result and returned as JSON. When no callback is
 * left, or the code "99" reports the external app missing, the user sees a JavaScript alert or an
 * install dialog instead.
 */
package com.drabebex.cordova.plugin.adc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebStorage;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ADC extends CordovaPlugin {
    /**
     * Callback of the pending login; static so that onActivityResult and the exception path in
     * login both reach it, and each new login replaces it.
     */
    public static CallbackContext callbackContext;
    /**
     * Callback of the latest clearData call, read by the UI-thread runnable only when that
     * runnable actually runs.
     */
    public static CallbackContext callbackContextClearData;
    /**
     * Plugin that receives startActivityForResult answers and that handleExceptionWithoutContext
     * uses to reach the WebView.
     */
    protected static ADC instance;
    private static CordovaInterface cordovaInterface;
    private static AppCompatActivity cordovaActivity;

    @Override
    protected void pluginInitialize() {
        // These statics let the static error path and the login runnable work without passing the
        // plugin around.
        instance = this;
        cordovaInterface = cordova;
        cordovaActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
         // Each handled action returns true; an unknown action falls through to false, which
         // Cordova reports to JavaScript as an invalid action.
         if (action.equals("clearData")) {
             callbackContextClearData = callbackContext;

             // WebView calls must run on the UI thread, so the clearing happens there and the
             // callback is answered after execute has already returned true.
             this.cordova.getActivity().runOnUiThread(
                     new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 WebStorage.getInstance().deleteAllData();
                                 webView.clearCache();
                                 webView.clearHistory();
                                 // Remove all cookies
                                 webView.getCookieManager().clearCookies();
                                 // 1 means everything was cleared; a failure answers 0, also
                                 // through success, so JavaScript has to check the number rather
                                 // than wait for the error callback.
                                 callbackContextClearData.success(1);
                             } catch (Exception ex) {
                                 callbackContextClearData.success(0);
                             }
                         }
                     }
             );
             return true;
         } else if (action.equals("savePrivacy")) {
             // The flag lives in a fixed private preferences file; savePrivacy only ever writes 1,
             // and apply() persists it in the background.
             SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("it.drabebex.isi.famiglia", Context.MODE_PRIVATE);
             preferences.edit().putInt("privacy",1).apply();
             callbackContext.success(1);
             return true;
         } else if (action.equals("getPrivacy")) {
             SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("it.drabebex.isi.famiglia", Context.MODE_PRIVATE);
             // -1 comes back when the flag was never saved, so callers can tell "not yet answered"
             // apart from 1.
             int privacy = preferences.getInt("privacy", -1);
             callbackContext.success(privacy);
             return true;
         } else if (action.equals("login")) {
            // The first argument is the login URL; if it is missing, getString throws a
            // JSONException out of execute.
            String urlAdc = data.getString(0);
            this.login(urlAdc, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Stores the callback and then launches AdcWebViewActivity with the URL extra and request code
     * 0; the answer arrives later in onActivityResult, not here.
     */
    private void login(final String url, final CallbackContext callbackContext) {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ADC.callbackContext = callbackContext;
                    Intent urlIntent = new Intent(cordovaInterface.getContext(), AdcWebViewActivity.class);
                    urlIntent.putExtra("url", url);
                    // Passing the plugin instance makes Cordova route the result to this plugin's
                    // onActivityResult.
                    cordovaInterface.startActivityForResult(instance, urlIntent, 0);
                }
                catch (Exception ex) {
                    // interpreto l'eccezione
                    if (ADC.callbackContext != null) {
                        // A launch failure is answered through success as JSON with result "-1",
                        // the same shape onActivityResult produces.
                        Result result = new Result("Attenzione, problemi durante il login. In caso il problema persista si prega di contattare l'assistenza tramite l'apposito menu'.", "-1");
                        ADC.callbackContext.success(new Gson().toJson(result));
                    }
                    else
                    {
                        handleExceptionWithoutContext();
                    }
                }
            }
        });
    }

    // Capture the login activity's result
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 0 is the request code used in login; answers with any other code are ignored.
        if (requestCode == 0) {

            if (callbackContext != null) {
                // callback context is still there
                try {
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            // The activity uses RESULT_OK both for result "1" with the token as
                            // message and for "-1" with an error message, so both are forwarded
                            // unchanged.
                            String message = intent.getStringExtra("message");
                            String result = intent.getStringExtra("result");
                            Result loginResult = new Result(message, result);
                            callbackContext.success(new Gson().toJson(loginResult));
                            break;
                        case Activity.RESULT_CANCELED:
                            // A null intent means the activity finished without result data, as
                            // after the back button; otherwise the extras hold the activity's
                            // error code and message.
                            if (intent != null) {
                                // login with error, return error message
                                message = intent.getStringExtra("message");
                                result = intent.getStringExtra("result");
                                loginResult = new Result(message, result);
                                // Code "99" means the external app could not be started; the
                                // install dialog is shown instead, and the callback is left
                                // unanswered.
                                if (loginResult.result.equals("99"))
                                {
                                    gestisciAppNonInstallata();
                                }
                                else
                                {
                                    callbackContext.success(new Gson().toJson(loginResult));
                                }
                            }
                            else {
                                // back button was pressed
                                loginResult = new Result("Login annullato", "-1");
                                callbackContext.success(new Gson().toJson(loginResult));
                            }
                            break;
                        // Any other result code gets the generic login error.
                        default:
                            Result r = new Result("Attenzione, problemi durante il login. In caso il problema persista si prega di contattare l'assistenza tramite l'apposito menu'.", "-1");
                            callbackContext.success(new Gson().toJson(r));
                            break;
                    }
                }
                catch (Exception ex)
                {
                    // Any exception while building the answer is turned into the same generic
                    // error JSON.
                    Result r = new Result("Attenzione, problemi durante il login. In caso il problema persista si prega di contattare l'assistenza tramite l'apposito menu'.", "-1");
                    callbackContext.success(new Gson().toJson(r));
                }
            } else {
                // callback context was finished somehow, log an error to webview
                handleExceptionWithoutContext();
            }
        }
    }

    /**
     * Used when no callback is left to answer: it falls back to an alert in the main WebView, and
     * it does nothing once onDestroy has cleared the instance.
     */
    protected static void handleExceptionWithoutContext() {
        if (instance != null) {
            // show the error in the webview
            instance.logErrorToWebview();
        }
    }

    protected void logErrorToWebview() {
        executeGlobalJavascript(
                "window.alert(\"Attenzione, problemi durante il login. In caso il problema persista si prega di contattare l'assistenza tramite l'apposito menu'.\")");
    }

    /**
     * Runs the script by loading a javascript: URL on the UI thread, and it is skipped once
     * onDestroy has cleared the activity reference.
     */
    private void executeGlobalJavascript(final String jsString) {
        AppCompatActivity activity = cordovaActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + jsString);
                    }
                }
        );
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it; its positive button opens the
     * external app's store page with an ACTION_VIEW intent, and its negative button only closes
     * it.
     */
    private void gestisciAppNonInstallata()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity())
                .setTitle("Installa Cie ID")
                .setMessage("Per procedere con l'autenticazione mediante Carta di Identità Elettronica è necessario installare una versione aggiornata dell'app Cie ID e procedere con la registrazione della carta.")
                .setPositiveButton("Scarica Cie ID", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Context context = ((AlertDialog) dialogInterface).getContext();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.ipzs.cieid")));
                    }
                })
                .setNegativeButton("ANNULLA", null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        alert.setCancelable(false);
        alert.create();
        alert.show();
    }

    @Override
    public void onReset() {
        // On WebView reset the pending callbacks belong to a discarded page, so they are dropped;
        // later login results then take the no-callback path.
        ADC.callbackContext = null;
        ADC.callbackContextClearData = null;
    }
    
    @Override
    public void onDestroy() {
        // Clearing the statics releases the activity and turns the alert path into a no-op after
        // destroy.
        ADC.instance = null;
        ADC.cordovaInterface = null;
        ADC.cordovaActivity = null;
        super.onDestroy();
    }
}
