package com.drabebex.cordova.plugin.cu;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import it.drabebex.isi.famiglia.BuildConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tells JavaScript whether a newer version of the app is available on the store.
 */
public class checkUpdate extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("checkUpdate")) {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(cordova.getContext());

            // Reports 1 when the store has a newer version code than the installed one, 0 otherwise,
            // and an error when the store query fails.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                int currentVersion = BuildConfig.VERSION_CODE;
                int updateVersion = appUpdateInfo.availableVersionCode();
                // With installed code 23208, a store code of 23209 yields 1, while an equal code
                // yields 0.
                if(updateVersion > currentVersion){
                    callbackContext.success(1);
                } else {
                    callbackContext.success(0);
                }
            }).addOnFailureListener(e -> callbackContext.error(e.getMessage()));
            // The answer arrives later from the store query; returning true only tells Cordova the
            // action was accepted.
            return true;
        }else{
            // False makes Cordova report an unknown action.
            return false;
        }
    }
}
