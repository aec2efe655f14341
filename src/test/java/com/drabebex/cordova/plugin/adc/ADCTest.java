/*
 * Drives the ADC plugin inside a real MainActivity under Robolectric, with JsCallback capturing
 * what JavaScript would receive. The simple actions go through call. The login flow is played step
 * by step: login starts AdcWebViewActivity, navigate feeds URLs to its WebViewClient, openApp
 * catches the handoff to the identity app, and handBack returns the finished screen's result to
 * MainActivity so the plugin can answer. Both call and login replace the field js, so assertAnswer
 * always reads the callback of the latest login.
 */
package com.drabebex.cordova.plugin.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.drabebex.isi.famiglia.JsCallback;
import it.drabebex.isi.famiglia.MainActivity;
import it.drabebex.isi.famiglia.MainActivityTest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ADCTest {
    private static final String REDIRECT = "https://app.example/done";
    /**
     * The tests treat a navigation to REDIRECT as the end of the login, and the text after
     * ";token=" in that URL as the token answered.
     */
    private static final String URL = "https://idp.example/login?redirect_uri=" + REDIRECT;

    private MainActivity main;
    private ADC adc;
    /**
     * A fresh JsCallback is set on each call and each login, so a result from an earlier step
     * never leaks into a later assertion.
     */
    private JsCallback js;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken from Cordova's plugin manager rather than built here, so the test exercises the
        // instance Cordova set up for main.
        adc = (ADC) MainActivityTest.plugins(main).getPlugin("ADC");
    }

    private String call(String action) throws JSONException {
        js = new JsCallback();
        assertTrue(adc.execute(action, new JSONArray(), js));
        // For a string result, getMessage gives the bare text, such as "1" or "-1".
        return js.result.getMessage();
    }

    @Test
    public void clearDataRemovesCookies() throws JSONException {
        CookieManager.getInstance().setCookie("https://localhost", "session=1");
        assertEquals("1", call("clearData"));
        assertNull(CookieManager.getInstance().getCookie("https://localhost"));
    }

    @Test
    public void privacyIsMinusOneUntilSaved() throws JSONException {
        assertEquals("-1", call("getPrivacy"));
        assertEquals("1", call("savePrivacy"));
        assertEquals("1", call("getPrivacy"));
        // An action the plugin doesn't know makes execute return false instead of answering.
        assertFalse(adc.execute("logout", new JSONArray(), js));
    }

    /** Calls login as the app's JavaScript does and opens the screen that it started. */
    private AdcWebViewActivity login() throws JSONException {
        js = new JsCallback();
        assertTrue(adc.execute("login", new JSONArray().put(URL), js));
        // Under Robolectric the intent is only recorded, not run, so the test builds the screen
        // from it to run its onCreate.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdcWebViewActivity.class.getName(), started.getComponent().getClassName());
        AdcWebViewActivity screen = Robolectric.buildActivity(AdcWebViewActivity.class, started).setup().get();
        assertEquals(URL, shadowOf(screen.myWebView).getLastLoadedUrl());
        return screen;
    }

    /** The login page navigates to url. */
    private static void navigate(AdcWebViewActivity screen, String url) {
        // Calls the client directly, as the WebView would on a page navigation; afterwards
        // getLastLoadedUrl tells whether the client loaded the URL or ended the login.
        shadowOf(screen.myWebView).getWebViewClient().shouldOverrideUrlLoading(screen.myWebView, url);
    }

    /** Hands the finished screen's result back to MainActivity, as Android does. */
    private void handBack(AdcWebViewActivity screen) {
        // The plugin answers only after the screen finishes, so a screen still open here means the
        // last URL didn't end the login.
        assertTrue(screen.isFinishing());
        ShadowActivity finished = shadowOf(screen);
        // Passing the intent that started the screen lets the shadow match the pending request and
        // deliver the result to main, which hands it on to the plugin.
        shadowOf(main).receiveResult(screen.getIntent(), finished.getResultCode(), finished.getResultIntent());
    }

    private void assertAnswer(AdcWebViewActivity screen, String message, String result) throws JSONException {
        handBack(screen);
        // The answer is a JSON string whose "result" is "1" on success and "-1" on any failure,
        // with "message" holding the token or the error text.
        JSONObject answer = new JSONObject(js.result.getStrMessage());
        assertEquals(message, answer.getString("message"));
        assertEquals(result, answer.getString("result"));
    }

    @Test
    public void loginAnswersTheTokenOfTheRedirectPage() throws JSONException {
        AdcWebViewActivity screen = login();
        navigate(screen, "https://idp.example/step2");
        assertEquals("https://idp.example/step2", shadowOf(screen.myWebView).getLastLoadedUrl());
        // The redirect URL carrying ";token=abc123" ends the login with message "abc123" and
        // result "1".
        navigate(screen, REDIRECT + ";token=abc123");
        assertAnswer(screen, "abc123", "1");
    }

    @Test
    public void loginErrors() throws JSONException {
        AdcWebViewActivity screen = login();
        // The bare redirect URL, with no token, ends the login as a failure.
        navigate(screen, REDIRECT);
        assertAnswer(screen, "ERRORE DURANTE IL LOGIN, UTENTE NON PRESENTE IN ARCHIVIO. PREGO CONTATTARE LA SCUOLA", "-1");

        screen = login();
        // A URL containing UnifiedLogin also ends the login with "-1".
        navigate(screen, "https://idp.example/UnifiedLogin");
        assertAnswer(screen, "LOGIN CIE NON IMPLEMENTATO PER QUESTO OS", "-1");

        screen = login();
        screen.onBackPressed();
        assertAnswer(screen, "Login annullato", "-1");

        // An empty argument array makes login throw JSONException instead of answering.
        assertThrows(JSONException.class, () -> adc.execute("login", new JSONArray(), new JsCallback()));
    }

    /** The login page hands off to the CIE ID app, which the test plays. */
    private Intent openApp(AdcWebViewActivity screen) {
        // A navigation to an OpenApp URL makes the screen start the identity app for a result,
        // with request code 0, instead of loading the page.
        navigate(screen, "https://idp.example/OpenApp?id=1");
        ShadowActivity.IntentForResult app = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("it.ipzs.cieid/.BaseActivity", app.intent.getComponent().flattenToShortString());
        assertEquals(0, app.requestCode);
        return app.intent;
    }

    @Test
    public void loginGoesOnThroughTheCieIdApp() throws JSONException {
        AdcWebViewActivity screen = login();
        // RESULT_OK with a "URL" extra makes the screen load that URL and stay open, so the same
        // screen serves the next handoff.
        shadowOf(screen).receiveResult(openApp(screen), Activity.RESULT_OK, new Intent().putExtra("URL", "https://idp.example/back"));
        assertEquals("https://idp.example/back", shadowOf(screen.myWebView).getLastLoadedUrl());

        shadowOf(screen).receiveResult(openApp(screen), Activity.RESULT_CANCELED, null);
        assertAnswer(screen, "SI E' VERIFICATO UN ERRORE, CONTROLLARE CONFIGURAZIONE APP CIE", "-1");

        screen = login();
        // A result code that is neither OK nor CANCELED gives the authentication error.
        shadowOf(screen).receiveResult(openApp(screen), 2, null);
        assertAnswer(screen, "ERRORE AUTENTICAZIONE", "-1");
    }

    @Test
    public void missingCieIdAppShowsTheInstallDialog() throws JSONException {
        // With activity checks on, starting an intent that no installed app resolves throws, as on
        // a phone without the identity app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AdcWebViewActivity screen = login();
        navigate(screen, "https://idp.example/OpenApp?id=1");
        handBack(screen);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Installa Cie ID", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The plugin shows the dialog instead of answering, so JavaScript has received nothing
        // yet.
        assertNull(js.result);
        // A phone has an app for the store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=it.ipzs.cieid",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
