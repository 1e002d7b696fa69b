/*
 * Wraps three private SharedPreferences files. One holds app settings with the download network
 * type, one holds an update-running flag with the OTA file path, and one holds a set of APK paths
 * stored as keys. Every accessor takes one static lock, so calls through different instances are
 * serialized. Writes use apply(), so they are saved to disk asynchronously. Clearing the running
 * record also clears the APK set.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SystemUpdateCenterPreferences {
    private static String TAG = "SystemUpdateCenterPreferences";

    private SharedPreferences mAppSharedPreferences;
    private final static String APP_SETTINGS_TYPE_TAG = "app_settings_tag";

    private SharedPreferences mUpdateRunningPreferences;
    private final static String UPDATE_RUNNING_TAG = "update_running_tag";
    private final static String UPDATE_RUNNING_KEY = "update_running_key";
    private final static String OTA_FILE_PATH_KEY = "ota_file_path_key";

    private SharedPreferences mUpdateAppsPreferences;
    private final static String UPDATE_APP_TAG = "update_app_tag";

    /**
     * Holds the listener registered most recently, which is the one
     * unregisterAppPreferencesChangedListener removes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mAppPreferencesChangedListener;

    public static final String NETWORK_TYPE = "network_type";
    public static final int NETWORK_TYPE_ANY = 0;
    public static final int NETWORK_TYPE_WIFI = 1;

    /**
     * Static, so one lock covers every instance; this matters because callers such as the boot
     * receiver and the dialog each create their own instance.
     */
    private static final Object mAccessLock = new Object();

    public SystemUpdateCenterPreferences(Context context) {
        mAppSharedPreferences = context.getSharedPreferences(APP_SETTINGS_TYPE_TAG,
                Context.MODE_PRIVATE);
        mUpdateRunningPreferences = context.getSharedPreferences(UPDATE_RUNNING_TAG,
                Context.MODE_PRIVATE);
        mUpdateAppsPreferences = context.getSharedPreferences(UPDATE_APP_TAG, Context.MODE_PRIVATE);
    }

    public void registerAppPreferencesChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (mAppSharedPreferences == null || listener == null) {
            return;
        }
        mAppPreferencesChangedListener = listener;
        mAppSharedPreferences.registerOnSharedPreferenceChangeListener(mAppPreferencesChangedListener);
    }

    public void unregisterAppPreferencesChangedListener() {
        if (mAppSharedPreferences != null && mAppPreferencesChangedListener != null) {
            mAppSharedPreferences.unregisterOnSharedPreferenceChangeListener(mAppPreferencesChangedListener);
            mAppPreferencesChangedListener = null;
        }
    }

    /**
     * Returns the stored int, or -1 when nothing is stored; DownloadPreferenceDialog treats -1 as
     * not available.
     */
    public int getDownloadNetworkType() {
        synchronized (mAccessLock) {
            if (mAppSharedPreferences == null) {
                return -1;
            }
            return mAppSharedPreferences.getInt(NETWORK_TYPE, -1);
        }
    }

    public void setDownloadNetworkType(int type) {
        synchronized (mAccessLock) {
            if (mAppSharedPreferences == null) {
                return;
            }
            SharedPreferences.Editor editor = mAppSharedPreferences.edit();
            editor.putInt(NETWORK_TYPE, type);
            editor.apply();
        }
    }

    /**
     * Writes the running flag and the package path in one edit, so they are saved together;
     * BootCompletedReceiver reads the flag after a reboot.
     */
    public void setUpdateRunningTag(String otaFilePath) {
        synchronized (mAccessLock) {
            if (mUpdateRunningPreferences == null) {
                return;
            }
            SharedPreferences.Editor editor = mUpdateRunningPreferences.edit();
            editor.putBoolean(UPDATE_RUNNING_KEY, true);
            editor.putString(OTA_FILE_PATH_KEY, otaFilePath);
            editor.apply();
        }
    }

    /**
     * Returns an empty string, not null, when no path is stored or the running record has been
     * cleared.
     */
    public String getOtaFilePath() {
        synchronized (mAccessLock) {
            if (mUpdateRunningPreferences == null) {
                return "";
            }
            return mUpdateRunningPreferences.getString(OTA_FILE_PATH_KEY, "");
        }
    }

    public boolean isUpdateRunning() {
        synchronized (mAccessLock) {
            if (mUpdateRunningPreferences == null) {
                return false;
            }
            return mUpdateRunningPreferences.getBoolean(UPDATE_RUNNING_KEY, false);
        }
    }

    /**
     * Resets the flag and path instead of removing the keys, then clears every stored APK path;
     * calling removeAllUpdateApk inside the lock works because synchronized locks are reentrant.
     */
    public void removeUpdateRunningTag() {
        synchronized (mAccessLock) {
            if (mUpdateRunningPreferences == null) {
                return;
            }
            SharedPreferences.Editor editor = mUpdateRunningPreferences.edit();
            editor.putBoolean(UPDATE_RUNNING_KEY, false);
            editor.putString(OTA_FILE_PATH_KEY, "");
            editor.apply();
            removeAllUpdateApk();
        }
    }

    /**
     * Each path is stored as a key with the value true, so adding the same path twice keeps a
     * single entry.
     */
    public void setUpdateApkPath(String updateApkPath) {
        synchronized (mAccessLock) {
            if (mUpdateAppsPreferences == null) {
                return;
            }
            SharedPreferences.Editor editor = mUpdateAppsPreferences.edit();
            editor.putBoolean(updateApkPath, true);
            editor.apply();
        }
    }

    /**
     * Collects every key in the APK file whatever its value type; the array's order is
     * unspecified, and it is empty, not null, when nothing is stored.
     */
    public String[] getUpdateApkPaths() {
        synchronized (mAccessLock) {
            if (mUpdateAppsPreferences == null) {
                return null;
            }
            Set<String> updateAppPaths = new HashSet<>();
            Iterator<? extends Map.Entry<String, ?>> iterator = mUpdateAppsPreferences.getAll().entrySet().iterator();
            while (iterator.hasNext()) {
                updateAppPaths.add(iterator.next().getKey());
            }
            return updateAppPaths.toArray(new String[0]);
        }
    }

    /**
     * clear() drops every key in the APK file only and leaves the other two files untouched.
     */
    public void removeAllUpdateApk() {
        synchronized (mAccessLock) {
            if (mUpdateAppsPreferences == null) {
                return;
            }
            SharedPreferences.Editor editor = mUpdateAppsPreferences.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Removing a path that was never stored leaves the file unchanged.
     */
    public void removeUpdateApk(String updateApkPath) {
        synchronized (mAccessLock) {
            if (mUpdateAppsPreferences == null) {
                 return;
            }
            SharedPreferences.Editor editor = mUpdateAppsPreferences.edit();
            editor.remove(updateApkPath);
            editor.apply();
        }
    }
}
