/*
 * Launches MainActivity under Robolectric and checks that Cordova's plugin manager hands out ADC
 * and checkUpdate instances by name. plugins is the shared helper the plugin tests use to reach
 * those same instances.
 */
package it.drabebex.isi.famiglia;

import static org.junit.Assert.assertTrue;

import com.drabebex.cordova.plugin.adc.ADC;
import com.drabebex.cordova.plugin.cu.checkUpdate;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsCordovaWithBothPluginsFromConfigXml() {
        // setup runs the activity through create, start and resume, so onCreate has built the
        // WebView and loaded the plugins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginManager plugins = plugins(activity);
        assertTrue(plugins.getPlugin("ADC") instanceof ADC);
        assertTrue(plugins.getPlugin("checkUpdate") instanceof checkUpdate);
    }

    /** Cordova's own plugin manager, reached through its WebView, to which CordovaActivity gives the id 100. */
    public static PluginManager plugins(MainActivity activity) {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }
}
