/*
 * Checks the checkUpdate plugin's answer against the Play app-update API. The cast on create
 * relies on the factory being shadowed to hand out one FakeAppUpdateManager per application, so
 * the test sets the version the store offers on the same manager the plugin queries. The
 * OfflineStore shadow, applied to one test only through @Config, replaces that factory with a
 * manager whose query fails. check runs the action and then idles the main looper, because the
 * answer arrives from a task listener.
 */
package com.drabebex.cordova.plugin.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import it.drabebex.isi.famiglia.JsCallback;
import it.drabebex.isi.famiglia.MainActivity;
import it.drabebex.isi.famiglia.MainActivityTest;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class checkUpdateTest {
    @Test
    public void answersOneOnlyForAHigherStoreVersionCode() throws JSONException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin plugin = MainActivityTest.plugins(activity).getPlugin("checkUpdate");
        FakeAppUpdateManager store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(activity);

        // 23208 answers "0" and 23209 answers "1", so the two codes bracket the installed version
        // code, and only a strictly higher offered code counts as an update.
        store.setUpdateAvailable(23208);
        assertEquals("0", check(plugin).getMessage());
        store.setUpdateAvailable(23209);
        assertEquals("1", check(plugin).getMessage());
        assertFalse(plugin.execute("update", new JSONArray(), new JsCallback()));
    }

    /** A device whose store query fails, as without a network. */
    @Implements(AppUpdateManagerFactory.class)
    public static class OfflineStore {
        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Overrides only the info query, so the rest of the manager behaves as the plain fake;
            // each create call gets a new manager.
            return new FakeAppUpdateManager(context) {
                @Override
                public Task<AppUpdateInfo> getAppUpdateInfo() {
                    // An already-failed task; its exception message becomes the plugin's error
                    // text, checked below.
                    return Tasks.forException(new Exception("offline"));
                }
            };
        }
    }

    @Test
    @Config(shadows = OfflineStore.class)
    public void answersAnErrorWhenTheStoreQueryFails() throws JSONException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin plugin = MainActivityTest.plugins(activity).getPlugin("checkUpdate");
        PluginResult answer = check(plugin);
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("offline", answer.getStrMessage());
    }

    private static PluginResult check(CordovaPlugin plugin) throws JSONException {
        JsCallback js = new JsCallback();
        assertTrue(plugin.execute("checkUpdate", new JSONArray(), js));
        // Without idling, the task's listener wouldn't have run and result would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return js.result;
    }
}
