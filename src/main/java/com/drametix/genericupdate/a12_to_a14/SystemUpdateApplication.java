/*
 * Keeps the one Application instance in a static field so static helpers can return strings and
 * the download directory from anywhere. onCreate sets both the instance and the directory, so the
 * helpers must not be called before it runs. This includes Constant.OTA_DOWNLOAD_DESTINATION,
 * which is read when Constant is first loaded.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class SystemUpdateApplication extends Application {

    private String mExternalDataUrlBase;

    private static SystemUpdateApplication mSystemUpdateApplication;

    public static String getExternalDataUrlBase() {
        return mSystemUpdateApplication.mExternalDataUrlBase;
    }

    public static String getAppString(int resId) {
        return mSystemUpdateApplication.getString(resId);
    }

    public static String getAppString(int resId, String formatArg) {
        return mSystemUpdateApplication.getString(resId, formatArg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSystemUpdateApplication = this;
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            // Uses an ota_update folder in the app's external cache, or a public external-storage
            // folder of the same name when there is no external cache.
            File externalDownLoadsDir = new File(externalCacheDir, "ota_update");
            mSystemUpdateApplication.mExternalDataUrlBase = externalDownLoadsDir.getAbsolutePath();
        } else {
            mSystemUpdateApplication.mExternalDataUrlBase = Environment
                    .getExternalStoragePublicDirectory("ota_update").getAbsolutePath();
        }
    }
}
