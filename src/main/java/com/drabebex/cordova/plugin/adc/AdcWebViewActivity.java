/*
 * Shows the login URL in its own WebView and checks each navigation to decide how the login ends.
 * A URL containing "OpenApp" hands off to an external app with request code 0. That app's answer
 * either resumes the WebView at a returned URL or ends the login with an error. A URL containing
 * the redirect_uri taken from the start URL ends it with the token or a user-not-found error. Each
 * ending puts "result" and "message" extras on the result intent and finishes, so that
 * ADC.onActivityResult can wrap them in a Result.
 */
package com.drabebex.cordova.plugin.adc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import it.drabebex.isi.famiglia.R;

public class AdcWebViewActivity extends AppCompatActivity {

    WebView myWebView;
    /**
     * Decoded redirect_uri query parameter of the start URL, used to recognise the navigation that
     * ends the login.
     */
    String redirectPage;

    /**
     * Reference to this activity, so the anonymous WebViewClient can set the result and finish.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adc_web_view);

        activity = this;
        // The "url" extra set by ADC.login is required; for example, a start URL ending in
        // ?redirect_uri=done gives redirectPage "done".
        Uri uri = Uri.parse(getIntent().getExtras().getString("url"));
        redirectPage = uri.getQueryParameter("redirect_uri");
        // The inflated layout is replaced at once by a WebView created in code, which becomes the
        // content view.
        myWebView = new WebView(this);
        setContentView(myWebView);

        myWebView.clearCache(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true below means every navigation is handled here: ordinary URLs are
                // loaded explicitly in this WebView, and the others end the activity or hand off
                // to the external app.
                if (url.contains("OpenApp")) {
                    try {
                        Intent appLoginIntent = new Intent();
                        // The intent targets an explicit component, so it throws
                        // ActivityNotFoundException when the external app is not installed.
                        appLoginIntent.setClassName("it.ipzs.cieid", "it.ipzs.cieid.BaseActivity");
                        appLoginIntent.setData(Uri.parse(url));
                        appLoginIntent.setAction(Intent.ACTION_VIEW);

                        activity.startActivityForResult(appLoginIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        // APP CIE non installata

                        Intent cordovaResult = new Intent();

                        cordovaResult.putExtra("result", "99");
                        cordovaResult.putExtra("message", "App CIE non installata");

                        // RESULT_CANCELED makes ADC take its cancel branch and show the install
                        // dialog for "99".
                        activity.setResult(RESULT_CANCELED, cordovaResult);
                        activity.finish();
                    }
                } else if (url.contains(redirectPage)) {
                    // si è conclusa la login con successo della CIE
                    if (url.contains("token")) {
                        // Removes redirectPage followed by ";token="; for example, redirectPage
                        // "done" and URL "done;token=abc" give "abc". Without that exact prefix,
                        // the whole URL becomes the message.
                        String token = url.replace(redirectPage+";token=","");

                        Intent data = new Intent();

                        data.putExtra("result", "1");
                        data.putExtra("message", token);

                        activity.setResult(RESULT_OK, data);
                        activity.finish();
                    } else {
                        //errore, utente inesistente
                        Intent data = new Intent();

                        // A redirect without a token means the user was not found; it still uses
                        // RESULT_OK, so ADC passes "-1" and this message straight to JavaScript.
                        data.putExtra("result", "-1");
                        data.putExtra("message", "ERRORE DURANTE IL LOGIN, UTENTE NON PRESENTE IN ARCHIVIO. PREGO CONTATTARE LA SCUOLA");

                        activity.setResult(RESULT_OK, data);
                        activity.finish();
                    }
                } else if (url.endsWith("UnifiedLogin")) {
                    // login CIE non implementato per questo OS
                    Intent data = new Intent();

                    data.putExtra("result", "-1");
                    data.putExtra("message", "LOGIN CIE NON IMPLEMENTATO PER QUESTO OS");

                    // With extras present and a code other than "99", ADC's cancel branch forwards
                    // this message to JavaScript.
                    activity.setResult(RESULT_CANCELED, data);
                    activity.finish();
                } else {
                    myWebView.loadUrl(url);
                }
                return true;
            }
        });

        myWebView.loadUrl(getIntent().getExtras().getString("url"));
        myWebView.clearCache( true ) ;
        myWebView.clearHistory();

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is enabled again here, together with permission for scripts to open windows
        // automatically.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //end of webview configuration
    }

    private WebViewClient webClientCIE = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.contains("OpenApp")) {
                Intent appLoginIntent = new Intent();
                //setto il package name
                appLoginIntent.setClassName("it.ipzs.cieid", "it.ipzs.cieid.BaseActivity");
                //setto l'URL di login da aprire
                appLoginIntent.setData(Uri.parse(url));
                //setto come azione quella di aprire
                appLoginIntent.setAction(Intent.ACTION_VIEW);
                //avvio l'activity
                activity.startActivityForResult(appLoginIntent, 0);
            }
            if (url.contains(redirectPage)) {
                // Unlike the client installed in onCreate, this one reads the token as a query
                // parameter and returns it in a "token" extra.
                String token = Uri.parse(url).getQueryParameter("token");

                Intent data = new Intent();
                data.putExtra("token", token);

                activity.setResult(RESULT_OK, data);
                activity.finish();
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the external app started from an "OpenApp" navigation.
        if (requestCode == 0) {
            // A cancelled answer from the external app ends the login with an error. Its own error
            // codes 1, 2 and 3 go on to the switch below.
            if (resultCode == RESULT_CANCELED) {
                //gestire l'errore

                Intent msgData = new Intent();
                msgData.putExtra("result", "-1");
                msgData.putExtra("message","SI E' VERIFICATO UN ERRORE, CONTROLLARE CONFIGURAZIONE APP CIE");

                activity.setResult(RESULT_CANCELED, msgData);
                activity.finish();
                return;
            }


            // gestione ritorno
            String retVal = resultCode == RESULT_OK ? data.getStringExtra("URL") : null;

            // The "URL" extra of an OK answer continues the flow in the WebView. A missing or empty
            // one, or an error code, finishes with an error result.
            if (!TextUtils.isEmpty(retVal)) {
                //redirect url
                myWebView.loadUrl(retVal);
            } else {
                // Gestione errori
                switch (resultCode) {
                    // Each error code maps to its own message, and every case ends with
                    // RESULT_CANCELED and result "-1" for ADC to forward.
                    case 1:
                        //AppCIE Messages
                        Intent cieMessagesResult = new Intent();
                        cieMessagesResult.putExtra("result", "-1");
                        cieMessagesResult.putExtra("message","CIE NON REGISTRATA");

                        activity.setResult(RESULT_CANCELED, cieMessagesResult);
                        activity.finish();

                        break;
                    case 2:

                        //AppCIE Messages
                        Intent appCIEMessagesResult = new Intent();
                        appCIEMessagesResult.putExtra("result", "-1");
                        appCIEMessagesResult.putExtra("message","ERRORE AUTENTICAZIONE");

                        activity.setResult(RESULT_CANCELED, appCIEMessagesResult);
                        activity.finish();
                        break;
                    case 3:
                        //gestire l'errore

                        Intent insecureDeviceIntent = new Intent();
                        insecureDeviceIntent.putExtra("result", "-1");
                        insecureDeviceIntent.putExtra("message","DEVICE NON SICURO PER L'AUTENTICAZIONE");

                        activity.setResult(RESULT_CANCELED, insecureDeviceIntent);
                        activity.finish();
                        break;
                    // Also reached by RESULT_OK without a URL extra, because RESULT_OK is -1 and
                    // matches no case.
                    default:
                        //gestire l'errore
                        Intent defaultIntent = new Intent();
                        defaultIntent.putExtra("result", "-1");
                        defaultIntent.putExtra("message","SI E' VERIFICATO UN ERRORE, CONTROLLARE CONFIGURAZIONE APP CIE");

                        activity.setResult(RESULT_CANCELED, defaultIntent);
                        activity.finish();
                }
            }
        }
    }
}
