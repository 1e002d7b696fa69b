/*
 * Finds APKs shipped under /oem_app/app/, either directly or one subfolder down, and keeps the
 * package names of those currently installed. It also offers file, permission and package-manager
 * helpers for replacing or removing those packages. fetchOemAppList rebuilds the shared set
 * mOemApps from a fresh directory scan, and listApps turns that set into PackageInfo objects.
 * forceDeleteAppFile hides a package, deletes its APK or folder, drops it from the set and records
 * it in the update-center preferences. Shell work runs as chmod and pm subprocesses, whose output
 * printResult writes to standard out.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.drametix.genericupdate.a12_to_a14.utils.appupdatecenter.AppUpdateCenterPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class OemAppUtils {
    private static final String TAG = "OemAppUtils";
    private PackageManager mPackageManager;
    /**
     * Static, so every instance shares one set of package names. Reads and writes go through
     * mAppListLock rather than the instance monitor, because synchronized instance methods on
     * different objects would not exclude each other.
     */
    private static HashSet<String> mOemApps = new HashSet<>();
    protected Context mContext;
    private AppUpdateCenterPreferences mAppUpdateCenterPreference;

    private static final Object mAppListLock = new Object();

    /**
     * Captures the context's PackageManager once, so later lookups use that manager unless a
     * method takes its own context.
     */
    public OemAppUtils(Context context) {
        mPackageManager = context.getPackageManager();
        mContext = context;
        mAppUpdateCenterPreference = new AppUpdateCenterPreferences(context);
    }

    /**
     * Clears and refills the set while holding the lock, so a reader never sees a half-built list.
     * A package is kept only if its archive parses, the package with that name is installed, and
     * getPackageNameByApk also yields a name. An APK that fails to parse is printed and skipped
     * rather than ending the scan. If the directory cannot be read, the set is left empty.
     */
    private void fetchOemAppList(Context context) {
        String packageName;
        synchronized (mAppListLock) {
            PackageInfo packageInfo;
            mOemApps.clear();
            File[] apkPaths = getAllOemSystemApks();
            if (apkPaths == null) {
                Log.e(TAG, "scanAppDir:No apk in /oem_app/app/");
                return;
            }
            for (File apk : apkPaths) {
                try {
                    packageInfo = context.getPackageManager().getPackageArchiveInfo(apk.getCanonicalPath(), 0);
                } catch (IOException e) {
                    packageInfo = null;
                    e.printStackTrace();
                }
                if (packageInfo != null && isPackageInstalled(packageInfo.packageName) && (packageName = getPackageNameByApk(apk)) != null)
                    mOemApps.add(packageName);
            }
        }
    }

    /**
     * Returns null when the file is not a readable .apk or the package manager cannot parse it. An
     * IOException while resolving the canonical path is printed and also yields null.
     */
    protected String getPackageNameByApk(File apkFile) {
        String packageName = null;

        if (!isValidApk(apkFile))
            return null;

        PackageInfo packageInfo = null;

        try {
            packageInfo = mPackageManager.getPackageArchiveInfo(apkFile.getCanonicalPath(), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            packageName = packageInfo.packageName;
        }

        return packageName;
    }

    /**
     * The manager throws NameNotFoundException for unknown packages, which becomes false; any
     * returned PackageInfo means the package is installed.
     */
    protected synchronized boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packageName + " is not installed!");
            return false;
        }
        return packageInfo != null;

    }

    /**
     * Scans one level deep: .apk files directly in /oem_app/app/ and in each immediate subfolder.
     * For example, /oem_app/app/Foo.apk and /oem_app/app/Foo/Foo.apk are found, but
     * /oem_app/app/Foo/lib/x.apk is not. Returns null only when the directory is missing or
     * unreadable, and an empty array when it holds no APKs.
     */
    protected static File[] getAllOemSystemApks() {
        File oemDir = new File("/oem_app/app/");

        if (!oemDir.exists() || !oemDir.canRead()) {
            Log.e(TAG, "scanAppDir: mDrametixDir not found!");
            return null;
        }
        List<File> apks = new ArrayList<>();
        for (File file : oemDir.listFiles()) {
            if (isValidApk(file)) {
                apks.add(file);
            } else {
                if (file.exists() && file.isDirectory()) {
                    File[] fileArray = file.listFiles();
                    if (fileArray != null && fileArray.length > 0) {
                        for (File tFile : fileArray) {
                            if (isValidApk(tFile))
                                apks.add(tFile);
                        }
                    }
                }
            }
        }
        return apks.toArray(new File[0]);
    }

    /**
     * Returns true only for an existing, readable regular file whose path ends in the exact
     * lowercase ".apk". Foo.apk passes; Foo.APK and a directory named x.apk do not.
     */
    protected static boolean isValidApk(File file) {
        if (file == null || !file.exists() ||
                !file.isFile() || !file.canRead()) {
            return false;
        }
        int dotIndex = file.getAbsolutePath().lastIndexOf(".");
        if (dotIndex < 0) {
            return false;
        }
        String format = file.getAbsolutePath()
                .substring(dotIndex);
        return format.equals(".apk");
    }

    /**
     * Rebuilds the name set first, so each call reflects the current directory and install state.
     * A name whose package disappears between the two steps is printed and skipped instead of
     * failing the whole list.
     */
    public synchronized HashSet<PackageInfo> listApps() {
        fetchOemAppList(mContext);
        HashSet<PackageInfo> installedApks = new HashSet<>();
        synchronized (mAppListLock) {
            for (String packageName : mOemApps) {
                try {
                    installedApks.add(mPackageManager.getPackageInfo(packageName, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return installedApks;
    }

    /**
     * Passes mod to chmod as decimal digits, which chmod reads as an octal mode: 755 becomes
     * "755", giving rwxr-xr-x. Blocks until chmod exits and returns true only for exit code 0.
     * Exec and interruption errors propagate to the caller.
     */
    protected static boolean changePermission(String dir, int mod) throws Exception {
        String[] commands = new String[3];
        commands[0] = "chmod";
        commands[1] = String.valueOf(mod);
        commands[2] = dir;

        Process process = Runtime.getRuntime().exec(commands);
        if (process != null) {
            int result = process.waitFor();
            printResult(process, result);
            process.destroy();
            return result == 0;
        } else {
            Log.e(TAG, "changePermission: Cannot create process");
            return false;
        }
    }

    /**
     * Prints the command's standard output after exit code 0, or the exit code and standard error
     * otherwise, one line at a time to System.out. Callers invoke it after waitFor, so it reads
     * output the finished command left behind.
     */
    private static void printResult(Process process, int result) throws IOException {

        BufferedReader reader;

        if (process == null) {
            Log.e(TAG, "Null process. Nothing has to print");
            return;
        }

        if (result == 0) {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            System.out.println("Command executed successfully:\n");
            while ((line = reader.readLine()) != null)
                System.out.println(line);
        } else {
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            System.out.println("Here is the standard error of the command (if any):\n");
            System.out.println("Result:" + result);
            while ((line = reader.readLine()) != null)
                System.out.println(line);
        }
    }

    /**
     * Overwrites dst with src's bytes in 1024-byte chunks; try-with-resources closes both streams
     * even on error. Returns without copying when the two path strings are equal, since opening
     * dst would truncate src before it is read. It also returns without copying when src is
     * missing or unreadable.
     */
    protected static void copy(File src, File dst) throws IOException {
        if (src.getPath().equals(dst.getPath())) {
            Log.e(TAG, "Src file is same as dst file. Skip copying!");
            return;
        }
        if (!src.exists() || !src.canRead()) {
            Log.e(TAG, "copy: file not found");
            return;
        }

        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Returns the first scanned APK whose archive declares packageName, in listFiles order.
     * Returns null when none matches or the directory is unreadable; archives that do not parse
     * are skipped.
     */
    protected File findSystemApkByPackageName(String packageName) throws IOException {
        PackageInfo packageInfo;
        File[] apkFiles = getAllOemSystemApks();
        if (apkFiles == null) {
            Log.e(TAG, "findSystemApkByPackageName: No apk in /oem_app/app/");
            return null;
        }
        for (File apk : apkFiles) {
            packageInfo = mPackageManager.getPackageArchiveInfo(apk.getCanonicalPath(), 0);
            if (packageInfo != null && packageInfo.packageName.equals(packageName)) {
                return apk;
            }
        }

        return null;
    }

    /**
     * Same search as the overload above, but parses archives with the given context's package
     * manager instead of the one captured in the constructor.
     */
    protected File findSystemApkByPackageName(Context context, String packageName) throws IOException {
        PackageInfo packageInfo;
        File[] apkFiles = getAllOemSystemApks();
        PackageManager packageManager = context.getPackageManager();
        if (apkFiles == null) {
            Log.e(TAG, "findSystemApkByPackageName: No apk in /oem_app/app/");
            return null;
        }
        for (File apk : apkFiles) {
            packageInfo = packageManager.getPackageArchiveInfo(apk.getCanonicalPath(), 0);
            if (packageInfo != null && packageInfo.packageName.equals(packageName)) {
                return apk;
            }
        }

        return null;
    }

    /**
     * Picks an unused directory name under targetDir of the form packageName-suffix, without
     * creating it. Sixteen random bytes encode to 24 URL-safe Base64 characters whose last two are
     * padding, e.g. "com.example.app-" plus 22 characters and "==". The loop draws again only if
     * that name already exists.
     */
    protected File getNextCodePath(File targetDir, String packageName) {
        final SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        File firstLevelDir;
        do {
            random.nextBytes(bytes);
            String suffix = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
            String dirName = packageName + '-' + suffix;
            firstLevelDir = new File(targetDir, dirName);
        } while (firstLevelDir.exists());

        return firstLevelDir;
    }

    /**
     * Checks the name of the third ancestor directory. For /x/os_extension/app/Foo/Foo.apk the
     * parents are Foo, app and then os_extension, giving true.
     */
    protected boolean isUnderOsExtensionFolder(File apkFile) {
        File baseExtensionFolder = apkFile.getParentFile().getParentFile().getParentFile();
        return baseExtensionFolder.getName().equals("os_extension");
    }

    protected boolean isUnderOemApp(File apkFile) {
        // Splitting "/oem_app/app/Foo.apk" on "/" yields "", "oem_app", "app", "Foo.apk", so a
        // length of 4 accepts only APKs sitting directly in the folder. /oem_app/app/Foo/Foo.apk
        // gives 5 and is rejected.
        if (apkFile.getAbsolutePath().split("/").length != 4) {
            return false;
        }
        // Lowercasing makes the prefix match ignore case, so /OEM_APP/App/Foo.apk also passes.
        return apkFile.getAbsolutePath().toLowerCase().startsWith("/oem_app/app/");
    }

    /**
     * Deletes everything inside folderPath depth first, but not the folder itself. Returns false
     * if the path cannot be listed, or on the first entry that fails to delete, leaving later
     * entries in place. A subfolder left non-empty fails its own delete, which ends the walk.
     */
    protected boolean deleteFolderContents(String folderPath) {
        File folderFile = new File(folderPath);
        File childFiles[] = folderFile.listFiles();

        if (childFiles == null)
            return false;

        for (File child : childFiles) {
            if (child.isDirectory())
                deleteFolderContents(child.getPath());
            if (!child.delete()) {
                Log.e(TAG, "Cannot delete file:" + child.getPath());
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the package, then removes its APK from disk. If the APK sits in its own subfolder, the
     * whole folder goes; if it sits directly in a folder named "app", only the APK file goes. On
     * success the name leaves the shared set, is recorded with addUnhiddenRequiredPackage, and
     * true is returned. Every other path, including an APK that cannot be found, logs and returns
     * false. Whether hiding succeeded does not gate the deletion.
     */
    protected synchronized boolean forceDeleteAppFile(String packageName) {
        hideApp(packageName);

        File apkFile;
        File targetDirFile = null;

        try {
            apkFile = findSystemApkByPackageName(packageName);
            if (apkFile != null)
                targetDirFile = apkFile.getParentFile();

            if (targetDirFile != null && targetDirFile.isDirectory()) {
                if (!targetDirFile.getName().equals("app")) {
                    // The apk sits in its own subfolder: remove the whole folder.
                    if (deleteFolderContents(targetDirFile.getPath()) &&
                            targetDirFile.delete()) {
                        synchronized (mAppListLock) {
                            if (mOemApps.contains(packageName)) {
                                mOemApps.remove(packageName);
                            }
                        }
                        mAppUpdateCenterPreference.addUnhiddenRequiredPackage(packageName);
                        return true;
                    }
                } else {
                    // This folder is /oem_app/app
                    if (apkFile.delete()) {
                        synchronized (mAppListLock) {
                            if (mOemApps.contains(packageName)) {
                                mOemApps.remove(packageName);
                            }
                        }
                        mAppUpdateCenterPreference.addUnhiddenRequiredPackage(packageName);
                        return true;
                    }
                }
            }
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "force deleteAppFile " + packageName + " fail");
        return false;
    }

    protected boolean isPackageUnhiddenRequired(String packageName) {
        return mAppUpdateCenterPreference.isPackageUnhiddenRequired(packageName);
    }

    /**
     * Runs "pm unhide" for the package and waits for it. Returns false only when the process
     * cannot start, or when waiting or reading its output fails. Once pm exits it returns true
     * whatever the exit code; printResult only prints that code.
     */
    protected boolean unhideApp(String packageName) {
        String[] commands = new String[3];
        commands[0] = "pm";
        commands[1] = "unhide";
        commands[2] = packageName;

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(commands);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (process != null) {
            int result = 0;
            try {
                result = process.waitFor();
                printResult(process, result);
                process.destroy();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same as unhideApp but with "pm hide", under the same return rules.
     */
    private boolean hideApp(String packageName) {
        String[] commands = new String[3];
        commands[0] = "pm";
        commands[1] = "hide";
        commands[2] = packageName;

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(commands);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (process != null) {
            int result = 0;
            try {
                result = process.waitFor();
                printResult(process, result);
                process.destroy();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same one-level scan as getAllOemSystemApks, but rooted at targetPath; returns null when that
     * path is missing or unreadable.
     */
    protected static File[] getAllApks(String targetPath) {
        File targetDir = new File(targetPath);

        if (!targetDir.exists() || !targetDir.canRead()) {
            Log.e(TAG, "scanAppDir: specified dir " + targetPath + " not found!");
            return null;
        }
        List<File> apks = new ArrayList<>();
        for (File file : targetDir.listFiles()) {
            if (isValidApk(file)) {
                apks.add(file);
            } else {
                if (file.exists() && file.isDirectory()) {
                    File[] fileArray = file.listFiles();
                    if (fileArray != null && fileArray.length > 0) {
                        for (File tFile : fileArray) {
                            if (isValidApk(tFile))
                                apks.add(tFile);
                        }
                    }
                }
            }
        }
        return apks.toArray(new File[0]);
    }
}
