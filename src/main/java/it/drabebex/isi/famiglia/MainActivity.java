package it.drabebex.isi.famiglia;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity. Cordova reads res/xml/config.xml, which registers the ADC and
 * checkUpdate plugins, and loads its start page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
