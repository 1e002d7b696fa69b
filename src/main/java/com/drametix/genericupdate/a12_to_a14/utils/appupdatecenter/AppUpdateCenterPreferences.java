/*
 * Keeps a persistent set of package names in a private SharedPreferences file, each stored as a
 * key with the value true. All four methods take one static lock shared by every instance. If the
 * preferences object is missing, each method does nothing or returns false or null.
 */
package com.drametix.genericupdate.a12_to_a14.utils.appupdatecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class AppUpdateCenterPreferences {
    private static String TAG = AppUpdateCenterPreferences.class.getSimpleName();
    private SharedPreferences mUnhiddenRequiredPreferences;
    private static final String UNHIDDEN_REQUIRED_PACKAGE_TAG =
            "unhidden_required_package_tag";
    /**
     * Static, so calls made through separate instances are serialized too.
     */
    private static final Object mAccessLock = new Object();

    public AppUpdateCenterPreferences(Context context) {
        mUnhiddenRequiredPreferences = context.getSharedPreferences(UNHIDDEN_REQUIRED_PACKAGE_TAG,
                Context.MODE_PRIVATE);
    }

    public void addUnhiddenRequiredPackage(String packageName) {
        synchronized (mAccessLock) {
            if (mUnhiddenRequiredPreferences == null) {
                return;
            }

            SharedPreferences.Editor editor = mUnhiddenRequiredPreferences.edit();
            editor.putBoolean(packageName, true);
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // following read sees the package.
            editor.apply();
        }
    }

    public boolean isPackageUnhiddenRequired(String packageName) {
        synchronized (mAccessLock) {
            if (mUnhiddenRequiredPreferences == null) {
                return false;
            }

            return mUnhiddenRequiredPreferences.getBoolean(packageName, false);
        }
    }

    /**
     * Returns every stored key, or an empty array when there are none, in the map's iteration
     * order, which is not sorted here.
     */
    public String[] getAllUnhiddenRequiredList() {
        synchronized (mAccessLock) {
            if (mUnhiddenRequiredPreferences == null) {
                return null;
            }

            ArrayList<String> packageList = new ArrayList<>();
            for (Map.Entry<String, ?> entry : mUnhiddenRequiredPreferences.getAll().entrySet()) {
                packageList.add(entry.getKey());
            }

            return packageList.toArray(new String[0]);
        }
    }

    public void removeAllUnhiddenRequiredList() {
        synchronized (mAccessLock) {
            if (mUnhiddenRequiredPreferences == null) {
                return;
            }

            SharedPreferences.Editor editor = mUnhiddenRequiredPreferences.edit();
            editor.clear();
            editor.apply();
        }
    }
}
