package shadows;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store, which can't be had here: the real AppUpdateManager only binds to
 * the Play Store app. create hands on to the FakeAppUpdateManager that app-update ships, one per
 * application, so a test reaches the same one through AppUpdateManagerFactory.create. It answers
 * that no update is available until a test's own call sets one.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static Context application;
    private static FakeAppUpdateManager store;

    @Implementation
    protected static synchronized AppUpdateManager create(Context context) {
        if (context.getApplicationContext() != application) {
            application = context.getApplicationContext();
            store = new FakeAppUpdateManager(application);
        }
        return store;
    }
}
