package com.drametix.genericupdate.a12_to_a14.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.common.collect.ImmutableSet;
import com.drametix.dataencryption.DataEncrypt;
import com.drametix.genericupdate.a12_to_a14.Constant;
import com.drametix.genericupdate.a12_to_a14.PayloadSpec;
import com.drametix.genericupdate.a12_to_a14.PropertyUtils;
import com.drametix.genericupdate.a12_to_a14.R;
import com.drametix.genericupdate.a12_to_a14.SystemUpdateApplication;
import com.drametix.genericupdate.a12_to_a14.SystemUpdateCenterPreferences;
import com.drametix.genericupdate.a12_to_a14.UpdaterState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A single instance, created eagerly and returned by getInstance, is shared by the UI, the nested
 * helpers and the UpdateEngine callback. The constructor is package-private and only fixes the
 * date formatter's time zone.
 */
public class SystemOtaUpdateManager {
    /**
     * Result codes handed to CheckUpdateListener.onCompleted by checkOtaUpdateAvailable. They sit
     * in the 100 to 106 range, so they never collide with UPDATER_BUSY, which the same listener
     * also receives.
     */
    public static final int UPDATE_CHECK_AVAILABLE = 100;
    public static final int UPDATE_CHECK_UP_TO_DATE = 101;
    public static final int UPDATE_CHECK_FAIL = 102;
    public static final int UPDATE_SERVER_ERROR = 103;
    public static final int UPDATE_CHECK_CONNECT_SERVER_FAIL = 104;
    public static final int UPDATE_CHECK_SYSTEM_BUILD_FORMAT_ERROR = 105;
    public static final int UPDATE_CHECK_STREAMING_META_INVALID = 106;
    private static final String TAG = "SystemOtaUpdateManager";
    private static final String SYSTEM_UPDATE_THREAD = "sys_update";
    /**
     * Return values of verifyOtaMetaDataForUpdate and checkOtaFileUpdatable. Callers turn the two
     * negative values into CHECK_OTA_TYPE_FAIL and CHECK_OTA_DATE_FAIL, and any other non-zero
     * value into INVALID_OTA_FILE.
     */
    private static final int BUILD_TYPE_NOT_MATCH = -1;
    private static final int BUILD_DATE_CHECK_FAIL = -2;
    private static final int BUILD_INFO_CHECKED = 0;
    /**
     * Entry name that unpackZip looks for inside a combined package. When found, it is decrypted
     * in two layers into a folder named OS_EXTENSION_FOLDER_NAME, and isCombinedOta treats its
     * presence before the payload entries as the mark of a combined package.
     */
    public static final String OS_EXTENSION_FILE_NAME = "os_extension.zip";
    public static final String OS_EXTENSION_FOLDER_NAME = "os_extension";
    /**
     * Tag written to preferences while a streaming payload is being applied. It stays there until
     * removeUpdateRunningTag runs on completion, error or cancellation.
     */
    public static final String USE_STREAM_OTA_UPDATE = "streaming_ota";
    /**
     * Reported to CheckUpdateListener when a check starts while the updater is neither IDLE nor
     * ERROR.
     */
    public static final int UPDATER_BUSY = 1;
    public static final String HTTP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36";
    public static final String CARE_MAP_FILE_NAME = "care_map.pb";
    /**
     * 50 MiB (52,428,800 bytes) of headroom added to every space check, so a 200 MiB extraction
     * needs 250 MiB free on the target file system.
     */
    private static final long EXTRA_MIN_RESERVE_FREE_SIZE = 50 * 1024 * 1024;
    /**
     * Password bytes for both layers of the extension archive. unpackZip turns them into
     * characters with new String(KEY), so the platform default charset decides the password text.
     */
    private static final byte[] KEY = DataEncrypt.getAESKey();
    /**
     * Entry names inside an A/B package: compatibility.zip is extracted next to the package,
     * payload_properties.txt supplies the engine's header lines, payload.bin must be stored
     * uncompressed, and metadata is checked for product and date.
     */
    private static final String COMPATIBILITY_FILE = "compatibility.zip";
    private static final String PROPERTY_FILE = "payload_properties.txt";
    private static final String PAYLOAD_FILE = "payload.bin";
    private static final String METADATA_FILE_NAME = "metadata";
    /**
     * Names of the small files fetched by byte range before a streaming update. The streaming path
     * starts only when the count of successfully downloaded files equals the size of this set.
     */
    private static final ImmutableSet<String> PRE_STREAMING_FILES_SET = StreamingUpdateConfig.PRE_STREAMING_FILES_SET;
    /**
     * Every downloaded or extracted file that must be removed once the update ends, whatever the
     * outcome. It is static and a set, so adding the same File twice keeps one entry;
     * deleteDownloadOtaFile empties it.
     */
    private static final Set<File> mDownloadOtaFiles = new HashSet<>();
    /**
     * Holds the compatibility file extracted by startUpdateSystem so that deleteUnpackFiles can
     * remove it. Static, like the download set.
     */
    private static File[] sUnpackFiles;
    private static SystemOtaUpdateManager mSystemOtaUpdateManager = new SystemOtaUpdateManager();
    /**
     * Guards handleComplete and initializeUpdateState. It is a separate monitor from the one the
     * synchronized methods take, so holding one does not block the other.
     */
    private final Object mLock = new Object();
    /**
     * Local path of the package that startUpdateSystem installs. Set by setPath or by a finished
     * download, and cleared by deleteDownloadOtaFile.
     */
    private String mPath;
    private SystemUpdateCenterPreferences mPreferences;
    private SystemUpdateListener mListener;
    private OemConfigUtils mOemConfigUtils = new OemConfigUtils();
    private UpdateEngine mUpdateEngine = new UpdateEngine();
    /**
     * Last status UpdateEngine reported through onStatusUpdate. It starts at IDLE, which makes
     * synchronizeUpdaterStateWithUpdateEngineStatus leave the state alone before the first
     * callback.
     */
    private AtomicInteger mUpdateEngineStatus = new AtomicInteger(UpdateEngine.UpdateStatusConstants.IDLE);
    /**
     * Raw engine error code from the latest onPayloadApplicationComplete, or -1 before any
     * completion.
     */
    private AtomicInteger mUpdateEngineErrorCode = new AtomicInteger(-1);
    /**
     * Only read and written through isAutoReboot and setAutoReboot; starts true.
     */
    private AtomicBoolean mAutoReboot = new AtomicBoolean(true);
    /**
     * setUpdaterState changes this object in place and may raise InvalidTransitionException.
     * initializeUpdateState instead swaps in a fresh object with the given state, so it can reach
     * any state.
     */
    private UpdaterState mUpdaterState = new UpdaterState(UpdaterState.IDLE);
    /**
     * Artifacts found in a combined package's extension folder. After a successful payload, the
     * first non-null one in the order boot animation, media folder, then app config or APK list
     * picks the follow-up state.
     */
    private File mOemConfigFile;
    private File[] mUpdateApps;
    private File mBootAnimationFile;
    private AppConfigFileHelper.Config mAppConfig;
    private File mOemAppMediaFolder;
    /**
     * Result of the last successful server check. Null means nothing is ready, and
     * startOtaUpdateFromServer then throws PREPARE_FAIL; it is cleared again when a check finds
     * the device up to date.
     */
    private QueryXmlForUpdate.SystemUpdateServerXmlInfo mSystemUpdateServerXmlInfo = null;
    /**
     * Non-null when the server offers a streaming config. Together with a zip URL, it sends
     * startOtaUpdateFromServer down the streaming path.
     */
    private StreamingUpdateConfig mStreamingConfig = null;
    /**
     * Used only by the whole-file download. cancelUpdate stops it while DOWNLOADING, and the
     * download's completion handler drops the reference after every outcome.
     */
    private FileDownloader mDownloader;
    /**
     * Stored in KiB, and getOtaPackageSize divides by 1024 again. A 524,288,000-byte package is
     * kept as 512,000 and reported as 500.
     */
    private int mOtaPackageSize = 0;
    /**
     * Exists only while a streaming payload is applied: startMonitoringNetwork creates it, and
     * handleComplete unregisters and drops it.
     */
    private NetworkStateManager mNetworkStateManager;
    /**
     * Set when a network rule forced the cancel. The engine's CANCEL result is then reported to
     * the listener as an ERROR saying the download could not continue.
     */
    private boolean mIsCancelByNetworkState = false;
    /**
     * True from the moment a streaming payload is handed to the engine until handleComplete. While
     * it is true, each engine status update also calls the network manager.
     */
    private boolean mIsUsingStreamingDownload = false;
    private File mOsExtensionFolder;
    private boolean mIsCombinedOtaFile = false;
    private String mLastErrorMsg = "";
    /**
     * Worker thread of the current install, named by SYSTEM_UPDATE_THREAD. Each start replaces the
     * reference without joining the previous thread.
     */
    private Thread mThread;
    /**
     * Every SystemUpdateListener callback is posted through this main-looper handler, so listeners
     * run on the UI thread whichever thread raised the event.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Percent complete, from 0 to 100, taken from the engine's fraction or from the unpack and
     * copy loops.
     */
    private AtomicInteger mProgress = new AtomicInteger(0);
    /**
     * While true, cancelUpdate, suspendUpdate and continueUpdate only log and return. It is
     * switched on by setUserAsMdm and off once a completion has been delivered.
     */
    private AtomicBoolean mMdmMode = new AtomicBoolean(false);
    /**
     * False after bind, so the first onStatusUpdate re-derives the updater state from the engine;
     * getAndSet makes sure this happens once per bind.
     */
    private AtomicBoolean mStateSynchronized = new AtomicBoolean(false);
    /**
     * Cooperative cancel flag polled by the unpack and copy loops and checked once more before
     * VERIFYING. handleComplete clears it so it does not carry into the next run.
     */
    private AtomicBoolean mIsCanceled = new AtomicBoolean(false);

    /**
     * Registered by bind. Listener events raised from these callbacks reach the UI through handler
     * posts, never directly.
     */
    private UpdateEngineCallback mCallbackImplement = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            // Records the new engine status before syncing, because the sync reads
            // mUpdateEngineStatus. For example, if the app restarts while the engine is
            // DOWNLOADING, the first callback turns an IDLE updater into RUNNING.
            int lastStatus = mUpdateEngineStatus.get();
            mUpdateEngineStatus.set(status);
            if (!mStateSynchronized.getAndSet(true)) {
                synchronizeUpdaterStateWithUpdateEngineStatus();
            }
            // The engine reports a fraction from 0 to 1, so 0.456 becomes 46 percent.
            mProgress.set(Math.round(percent * 100));
            handleUpdateProgress(mProgress.get());
            if (mIsUsingStreamingDownload) {
                if (mNetworkStateManager != null) {
                    mNetworkStateManager.triggerNetworkOnAvailable();
                }
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            Log.d(TAG, "onPayloadApplicationComplete invoked, errorCode=" + errorCode);
            // Keeps the raw code and maps it to SUCCESS, ERROR or CANCEL for the switch below.
            mUpdateEngineErrorCode.set(errorCode);
            int completeCode = UpdateCompleteCodes.getCompleteCodeByUpdateEngine(errorCode);
            String message = UpdateCompleteCodes.getCompleteCodeName(completeCode);
            // The OEM config is applied only after a successful payload. A failure to load it
            // turns that success into ERROR with the loader's message.
            if (mOemConfigFile != null) {
                if (completeCode == UpdateCompleteCodes.SUCCESS) {
                    try {
                        mOemConfigUtils.setConfig(mOemConfigFile);
                    } catch (OemConfigUtils.OemConfigException e) {
                        e.printStackTrace();
                        message = "Error when loading oem config file. " + e.getMessage();
                        completeCode = UpdateCompleteCodes.ERROR;
                    }
                }
            }
            // The tag, downloaded package and compatibility file are removed before the outcome is
            // examined. The OEM config file is in the download set too, so this step must come
            // after setConfig has used it.
            removeUpdateRunningTag();
            deleteDownloadOtaFile();
            deleteUnpackFiles();
            switch (completeCode) {
                // Follow-up order after success is boot animation, then OEM media, then apps, else
                // a plain reboot request. The silent setter only logs if UpdaterState rejects the
                // move.
                case UpdateCompleteCodes.SUCCESS:
                    if (mBootAnimationFile != null) {
                        setUpdaterStateSilent(UpdaterState.UPDATING_BOOT_ANIMATION);
                    } else if (mOemAppMediaFolder != null) {
                        setUpdaterStateSilent(UpdaterState.UPDATING_OEM_APP_MEDIA);
                    } else  if (mAppConfig != null || mUpdateApps != null) {
                        setUpdaterStateSilent(UpdaterState.UPDATING_APP);
                    } else {
                        setUpdaterStateSilent(UpdaterState.REBOOT_REQUIRED);
                    }
                    break;
                // On failure the extension artifacts are removed too. The shown message becomes
                // the name of the raw engine code, or a generic unknown-error string when the code
                // has no name.
                case UpdateCompleteCodes.ERROR:
                    deleteUnpackApkFiles();
                    deleteOsExtensionFolder();
                    setUpdaterStateSilent(UpdaterState.ERROR);
                    String updateMessage = UpdateCompleteCodes.getUpdateEngineCodeName(errorCode);
                    if (updateMessage == null) {
                        updateMessage = SystemUpdateApplication.getAppString(R.string.unknown_error);
                    }
                    message = updateMessage;
                    mLastErrorMsg = message;
                    break;
                // A cancelled payload returns to IDLE through initializeUpdateState, which also
                // clears the size and the extension fields.
                case UpdateCompleteCodes.CANCEL:
                    deleteUnpackApkFiles();
                    deleteOsExtensionFolder();
                    initializeUpdateState(UpdaterState.IDLE);
                    break;
            }
            // A cancel forced by the network rules is reported as an ERROR with the
            // cannot-download text instead of a CANCEL. The flag is reset so the next cancel is
            // reported normally.
            if (mIsCancelByNetworkState && completeCode == UpdateCompleteCodes.CANCEL) {
                mIsCancelByNetworkState = false;
                handleComplete(UpdateCompleteCodes.ERROR, SystemUpdateApplication.getAppString(R.string.cannot_download));
            } else {
                // While a follow-up state is pending, completion is not reported here. The helper
                // that finishes the last step reports it, for example
                // UpdateAllAppManager.handleCompleted.
                if (getUpdateState() != UpdaterState.UPDATING_APP &&
                        getUpdateState() != UpdaterState.UPDATING_BOOT_ANIMATION &&
                        getUpdateState() != UpdaterState.UPDATING_OEM_APP_MEDIA) {
                    handleComplete(completeCode, message);
                }
            }
        }
    };

    /**
     * Converts between yyyyMMdd numbers and dates: checkBuildDate parses server build numbers with
     * it, and checkOtaUpdateAvailable formats the device build date for the server query.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * With GMT, "20240302" parses to 1709337600 seconds on every device, whatever its local zone.
     */
    SystemOtaUpdateManager() {
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns an empty string when no product name can be read. The file check here only logs; the
     * file is actually read in getPredefinedOtaUrl.
     */
    public static String getCheckServerUrl() {
        String productName = getProductName();
        if (productName == null) {
            return "";
        } else {
            // Parent of the public "ota_update" directory, which is the root of shared external
            // storage, joined with the test URL file name.
            File updateUrlFile = new File(Environment.getExternalStoragePublicDirectory("ota_update").getParentFile().getAbsolutePath() + File.separator + Constant.OTA_TEST_URL_FILE_NAME);
            if (updateUrlFile.exists()){
                Log.d(TAG,"update_url.txt exists");
            }else{
                Log.d(TAG,"update_url.txt not exists");
            }

            return getPredefinedOtaUrl(productName);
        }
    }

    /**
     * Builds a property name from the base update-URL key. A product name with an underscore adds
     * its last segment in lower case, so "abc_XY" yields the base key plus ".xy", while "abc"
     * yields the base key alone.
     */
    private static String getOtaUrlProp(String productName) {
        String[] segments = productName.split("_");
        StringBuilder builder = new StringBuilder("ro.drametix.update.url");
        if (segments.length > 1) {
            builder.append(".").append(segments[segments.length - 1].toLowerCase());
        }
        return builder.toString();
    }

    /**
     * Starts from a built-in prefix and replaces it with the contents of the test URL file when
     * the file is readable and URLUtil accepts the text. It then appends product and SKU; with
     * product "p1" and SKU "S/" the tail is "p1/A14/S/genericp1.xml".
     */
    private static String getPredefinedOtaUrl(String productName) {
        String skuType = getSkuType();
        File updateUrlFile = new File(Environment.getExternalStoragePublicDirectory("ota_update").getParentFile().getAbsolutePath() + File.separator + Constant.OTA_TEST_URL_FILE_NAME);
        String baseUrl = "https://firmware.example/cs/firmware/";

        // A file that cannot be read, or that fails while being read, only logs and leaves the
        // built-in prefix in place.
        if (updateUrlFile.exists()) {
            if (!updateUrlFile.canRead()) {
                Log.e(TAG, "getPredefinedOtaUrl: Cannot read " + updateUrlFile.getAbsolutePath());
            } else {
                Log.e(TAG, "getPredefinedOtaUrl: Reading " + updateUrlFile.getAbsolutePath() + "...");
                try (FileReader fileReader = new FileReader(updateUrlFile);
                     BufferedReader bufferedReader = new BufferedReader(fileReader)
                ) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = bufferedReader.readLine();

                    // Lines are joined with the system line separator and no trailing separator,
                    // so a one-line file yields exactly its line.
                    while (line != null) {
                        stringBuilder.append(line);
                        line = bufferedReader.readLine();
                        if (line != null) {
                            stringBuilder.append(System.lineSeparator());
                        }
                    }
                    String tempUrl = stringBuilder.toString();
                    Log.e(TAG, "getPredefinedOtaUrl: Got " + tempUrl + " from " + updateUrlFile.getAbsolutePath() + "...");
                    // URLUtil accepts text that starts with a known scheme. The text is then used
                    // verbatim as the prefix, so a file without a trailing slash joins the product
                    // name onto its last path segment.
                    if (URLUtil.isValidUrl(tempUrl)) {
                        Log.e(TAG, "getPredefinedOtaUrl: " + tempUrl + " is a valid URL, use it as the prefix of the OTA URL instead...");
                        baseUrl = tempUrl;
                    } else {
                        Log.e(TAG, "getPredefinedOtaUrl: " + tempUrl + " is NOT a valid URL, don't use it...");
                    }
                } catch (FileNotFoundException fnfe) {
                    Log.e(TAG, "getPredefinedOtaUrl: Reading " + updateUrlFile.getAbsolutePath() + " failed!");
                } catch (IOException ioe) {
                    Log.e(TAG, "getPredefinedOtaUrl: IOException occurred while reading " + updateUrlFile.getAbsolutePath() + "!");
                }
            }
        } else {
            Log.i(TAG, "getPredefinedOtaUrl: " + updateUrlFile.getAbsolutePath() + " not exist, use the predefined OTA URL prefix...");
        }
        // The product name appears twice, once as a directory and once in the file name after
        // "generic". An empty SKU drops that directory level.
        return baseUrl +
                productName +
                "/A14/" +
                skuType +
                "generic" +
                productName +
                ".xml";
    }

    /**
     * Needs more than five underscore-separated fields in the display id and returns the fourth
     * plus a slash. "a_b_c_SKU_e_f" gives "SKU/"; anything shorter gives "".
     */
    private static String getSkuType() {
        String buildDisplayId = PropertyUtils.get("ro.build.display.id", "");
        String[] segments = buildDisplayId.split("_");
        if (segments.length > 5) {
            return segments[3] + "/";
        } else {
            return "";
        }
    }

    public static SystemOtaUpdateManager getInstance() {
        return mSystemOtaUpdateManager;
    }

    public static String getUpdateStateText(int state) {
        return UpdaterState.getStateText(state);
    }

    /**
     * Takes the second slash-separated field of the vendor fingerprint, so
     * "brand/prod/device:13/..." gives "prod". This value is compared against the package
     * metadata's product type.
     */
    private static String getProductName() {
        String buildFingerprint = PropertyUtils.get("ro.vendor.build.fingerprint", null);
        if (buildFingerprint == null) {
            return null;
        }
        return buildFingerprint.split("/")[1];
    }

    /**
     * Runs chmod with -R. The int is passed as its decimal text, so 777 becomes the string "777",
     * which chmod reads as an octal mode. Waits for the process and reports success only for exit
     * status 0.
     */
    private static boolean changePermissionRecursive(String targetPath, int permission) throws Exception {
        Process process = Runtime.getRuntime().exec(new String[]{"chmod", String.valueOf(permission), "-R", targetPath});
        if (process != null) {
            int result = process.waitFor();
            process.destroy();
            return result == 0;
        } else {
            Log.e(TAG, "changePermission: Cannot create process");
            return false;
        }
    }

    public String getLastErrorMsg() {
        return mLastErrorMsg;
    }

    /**
     * Matches names exactly against the downloaded property files. A missing file aborts the
     * update with FILE_NOT_EXIST instead of returning null.
     */
    private File findFile(File[] files, String name) throws StopUpdateException {
        for (File file : files) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), String.format("Finding file(%s).", name));
    }

    public void setPreferences(SystemUpdateCenterPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Refuses while the updater is running, so the path cannot change under an active install.
     * ERROR counts as not running.
     */
    public synchronized void setPath(String path) throws UpdateAlreadyRunning {
        if (isUpdaterRunning()) {
            throw new UpdateAlreadyRunning(getUpdateState());
        }
        mPath = path;
    }

    public synchronized String getPath() {
        return mPath;
    }

    /**
     * Only one listener is kept; a new registration replaces the old one. Callbacks already posted
     * use whichever listener is set when they run.
     */
    public void registerUpdateChangedListener(SystemUpdateListener listener) {
        mListener = listener;
    }

    public int getUpdateState() {
        return mUpdaterState.get();
    }

    public boolean unbind() {
        return mUpdateEngine.unbind();
    }

    /**
     * Resets the sync flag first, so the first status after this binding re-derives the updater
     * state from the engine.
     */
    public void bind() {
        mStateSynchronized.set(false);
        mUpdateEngine.bind(mCallbackImplement);
    }

    /**
     * Returns MiB, since the field already holds KiB.
     */
    public synchronized int getOtaPackageSize() {
        return mOtaPackageSize / 1024;
    }

    /**
     * Posts to the main looper and reads mListener at run time, so a progress value raised while
     * no listener is registered is dropped.
     */
    private void handleUpdateProgress(final int value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProgress(value);
                }
            }
        });
    }

    private void handleRemainingTime(final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRemainingTimeUpdate(time);
                }
            }
        });
    }

    private void handleStateChanged(int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * Ends a run: it records the message, clears the cancel flag, posts onCompleted, and tears
     * down the network monitor and the streaming flag. MDM mode is cleared only after the listener
     * has seen the result, or at once when there is no listener. It is called from worker threads,
     * the main thread and the engine callback, hence mLock.
     */
    private void handleComplete(final int code, final String message) {
        synchronized (mLock) {
            mLastErrorMsg = message;
            mIsCanceled.set(false);
            if (mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCompleted(code, message);
                        mMdmMode.set(false);
                    }
                });
            } else {
                mMdmMode.set(false);
            }
            if (mNetworkStateManager != null) {
                mNetworkStateManager.unregisterNetWorkCallback();
                mNetworkStateManager = null;
            }
            mIsUsingStreamingDownload = false;
        }
    }

    /**
     * Anything other than IDLE and ERROR counts as running, including DOWNLOAD_COMPLETED,
     * REBOOT_REQUIRED and the follow-up UPDATING states.
     */
    public synchronized boolean isUpdaterRunning() {
        int updaterState = mUpdaterState.get();
        return updaterState != UpdaterState.IDLE &&
                updaterState != UpdaterState.ERROR;
    }

    public synchronized boolean isInMdmMode() {
        return mMdmMode.get();
    }

    /**
     * Turns MDM mode on only when nothing is running. The return value is the resulting mode, so
     * it is also true when the mode was already on.
     */
    public synchronized boolean setUserAsMdm() {
        if (!mMdmMode.get()) {
            if (!isUpdaterRunning()) {
                mMdmMode.set(true);
            }
        }
        return mMdmMode.get();
    }

    /**
     * Cancels only when the device is on mobile data, the user allows Wi-Fi only, and an update is
     * running. Returns true only when it issued that cancel, which lets the callers stop listening
     * to preference changes.
     */
    private boolean handleNetworkState(SystemUpdateCenterPreferences preferences) {
        int currentNetworkStatus = mNetworkStateManager.getNetworkStatus();
        if (currentNetworkStatus == NetworkStateManager.MOBILE_CONNECTING) {
            if (preferences.getDownloadNetworkType() == SystemUpdateCenterPreferences.NETWORK_TYPE_WIFI) {
                if (isUpdaterRunning()) {
                    mIsCancelByNetworkState = true;
                    cancelUpdate();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers a fresh NetworkStateManager and a preferences listener on each call. onUnavailable
     * cancels whatever state the updater is in and leaves cancelUpdate to decide what that means.
     */
    public void startMonitoringNetwork(Context context) {
        final SystemUpdateCenterPreferences preferences = new SystemUpdateCenterPreferences(context);

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(TAG, "Network onAvailable");
                Log.d(TAG, "Current network:" + mNetworkStateManager.getNetworkStatus());
                if (handleNetworkState(preferences)) {
                    preferences.unregisterAppPreferencesChangedListener();
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                Log.d(TAG, "onCapabilitiesChanged");
                if (handleNetworkState(preferences)) {
                    preferences.unregisterAppPreferencesChangedListener();
                }
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                Log.d(TAG, "onLinkPropertiesChanged");
                if (handleNetworkState(preferences)) {
                    preferences.unregisterAppPreferencesChangedListener();
                }
            }

            // Loss of all networks cancels without setting mIsCancelByNetworkState, so this cancel
            // is reported as a normal CANCEL.
            @Override
            public void onUnavailable() {
                super.onUnavailable();
                cancelUpdate();
            }
        };

        mNetworkStateManager = new NetworkStateManager(context);
        mNetworkStateManager.registerNetWorkCallback(networkCallback);
        // Switching the allowed network type to anything but "any" while on mobile data cancels a
        // running update, which is then reported as a cannot-download error.
        preferences.registerAppPreferencesChangedListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(SystemUpdateCenterPreferences.NETWORK_TYPE)) {
                    if (mNetworkStateManager != null &&
                            mNetworkStateManager.getNetworkStatus() == NetworkStateManager.MOBILE_CONNECTING &&
                            sharedPreferences.getInt(SystemUpdateCenterPreferences.NETWORK_TYPE, -1) != SystemUpdateCenterPreferences.NETWORK_TYPE_ANY) {
                        if (isUpdaterRunning()) {
                            mIsCancelByNetworkState = true;
                            cancelUpdate();
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes each existing file, then removes the parent of the last file that existed. The
     * parent is removed only when it is a directory inside the download destination and is now
     * empty.
     */
    private synchronized void deleteAllFile(File[] files) {
        if (files != null) {
            File parentFile = null;
            for (File file : files) {
                if (file != null) {
                    if (file.exists()) {
                        parentFile = file.getParentFile();
                        file.delete();
                    }
                }
            }
            if (parentFile != null) {
                if (parentFile.isDirectory() & parentFile.getAbsolutePath().contains(Constant.OTA_DOWNLOAD_DESTINATION)) {
                    if (parentFile.list().length == 0) {
                        parentFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Registers a file for deletion at the end of the run; the set ignores duplicates.
     */
    public synchronized void addDownloadFile(File downloadFile) {
        mDownloadOtaFiles.add(downloadFile);
    }

    /**
     * Also forgets mPath, so a later startUpdateSystem without a new path has nothing to install.
     */
    private synchronized void deleteDownloadOtaFile() {
        if (mDownloadOtaFiles.size() > 0) {
            deleteAllFile(mDownloadOtaFiles.toArray(new File[0]));
            mDownloadOtaFiles.clear();
        }
        mPath = null;
    }

    /**
     * sUnpackFiles may hold a null entry when the compatibility file was missing; deleteAllFile
     * skips it.
     */
    private synchronized void deleteUnpackFiles() {
        if (sUnpackFiles != null) {
            deleteAllFile(sUnpackFiles);
            sUnpackFiles = null;
        }
    }

    /**
     * The extension folder lives at tempFolders/<id>/os_extension, so two parents up is the
     * per-run temp directory. That directory is removed with everything in it.
     */
    private synchronized void deleteOsExtensionFolder() {
        if (mOsExtensionFolder != null) {
            FileUtils.deleteContentsAndDir(mOsExtensionFolder.getParentFile().getParentFile());
            mOsExtensionFolder = null;
        }
    }

    /**
     * Walks three directory levels above the first APK. With APKs in per-app folders under
     * oem_app/app, as the app update code expects, that is the oem_app folder, and the app config
     * beside it is the file startUpdateSystem read.
     */
    private synchronized void deleteUnpackApkFiles() {
        if (mUpdateApps != null) {
            File config;
            File appFolder = mUpdateApps[0].getParentFile().getParentFile().getParentFile();
            config = new File(appFolder.getParentFile(), AppConfigFileHelper.CONFIG_FILE_NAME);
            if (appFolder != null && appFolder.exists()) {
                FileUtils.deleteContentsAndDir(appFolder);
            }
            if (config.exists()) {
                FileUtils.deleteContentsAndDir(config);
            }

            mUpdateApps = null;
        }
    }

    /**
     * Sets the state without transition checks and clears the package size, compatibility file,
     * APK list, OEM config and app config. The boot animation, media folder and extension folder
     * references are left as they are. The listener is notified even when the state did not
     * change.
     */
    private void initializeUpdateState(int state) {
        synchronized (mLock) {
            mUpdaterState = new UpdaterState(state);
            mOtaPackageSize = 0;
            sUnpackFiles = null;
            mUpdateApps = null;
            mOemConfigFile = null;
            mAppConfig = null;
            handleStateChanged(state);
        }
    }

    /**
     * Maps the engine status to an updater state. IDLE leaves the state unchanged, any active
     * phase from checking through finalizing means RUNNING, UPDATED_NEED_REBOOT keeps UPDATING_APP
     * or else means REBOOT_REQUIRED, and any other status means ERROR.
     */
    private void synchronizeUpdaterStateWithUpdateEngineStatus() {
        Log.d(TAG, "synchronizeUpdaterStateWithUpdateEngineStatus is invoked.");
        int updaterState = mUpdaterState.get();
        switch (mUpdateEngineStatus.get()) {
            case UpdateEngine.UpdateStatusConstants.IDLE:
                return;
            case UpdateEngine.UpdateStatusConstants.CHECKING_FOR_UPDATE:
            case UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE:
            case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
            case UpdateEngine.UpdateStatusConstants.VERIFYING:
            case UpdateEngine.UpdateStatusConstants.FINALIZING:
                initializeUpdateState(UpdaterState.RUNNING);
                break;
            case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                if (updaterState == UpdaterState.UPDATING_APP) {
                    initializeUpdateState(UpdaterState.UPDATING_APP);
                } else {
                    initializeUpdateState(UpdaterState.REBOOT_REQUIRED);
                }
                break;
            default:
                initializeUpdateState(UpdaterState.ERROR);
        }
    }

    /**
     * The effect of a cancel depends on the phase. A running download is stopped and reports
     * through its listener; a finished download is deleted and reported at once. Unpacking and
     * verifying phases only raise the flag their loops poll, and an engine run is cancelled in the
     * engine and reports through onPayloadApplicationComplete. IDLE and the UPDATING states are
     * ignored.
     */
    public synchronized void cancelUpdate() {
        if (!mMdmMode.get()) {
            int updaterState = mUpdaterState.get();
            switch (updaterState) {
                case UpdaterState.DOWNLOADING: {
                    if (mDownloader != null) {
                        mDownloader.stopDownloading();
                    }
                }
                break;

                // Nothing else is working on a completed download, so the files are removed and
                // the CANCEL result is delivered directly.
                case UpdaterState.DOWNLOAD_COMPLETED: {
                    deleteDownloadOtaFile();
                    initializeUpdateState(UpdaterState.IDLE);
                    handleComplete(UpdateCompleteCodes.CANCEL,
                            SystemUpdateApplication.getAppString(R.string.operation_canceled));
                }
                break;
                case UpdaterState.ERROR:
                case UpdaterState.UNPACKING:
                case UpdaterState.VERIFYING:
                case UpdaterState.REBOOT_REQUIRED:
                    mIsCanceled.set(true);
                    break;
                case UpdaterState.RUNNING:
                case UpdaterState.SUSPEND: {
                    mUpdateEngine.cancel();
                    mUpdateEngine.resetStatus();
                }
                break;
            }
        } else {
            Log.e(TAG, "Cannot cancel update in MDM mode!");
        }
    }

    /**
     * Works on a new thread and acts only on a RUNNING update. After asking the engine to suspend,
     * it moves the state to SUSPEND.
     */
    public synchronized void suspendUpdate() {
        if (!mMdmMode.get()) {
            new Thread(new Runnable() {
                public void run() {
                    if (mUpdaterState.get() == UpdaterState.RUNNING) {
                        Log.d(TAG, "Update suspend");
                        mUpdateEngine.suspend();
                        setUpdaterStateSilent(UpdaterState.SUSPEND);
                    }
                }
            }).start();
        } else {
            Log.e(TAG, "Cannot cancel update in MDM mode!");
        }
    }

    /**
     * Counterpart of suspendUpdate: only a SUSPEND state is resumed, and the state then returns to
     * RUNNING.
     */
    public synchronized void continueUpdate() {
        if (!mMdmMode.get()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mUpdaterState.get() == UpdaterState.SUSPEND) {
                        mUpdateEngine.resume();
                        setUpdaterStateSilent(UpdaterState.RUNNING);
                    }
                }
            }).start();
        } else {
            Log.e(TAG, "Cannot cancel update in MDM mode!");
        }
    }

    /**
     * Clears the error text, returns to IDLE, then re-derives the state from the engine status. If
     * the engine is still busy, the state becomes RUNNING again.
     */
    public synchronized void errorReset() {
        mLastErrorMsg = "";
        initializeUpdateState(UpdaterState.IDLE);
        synchronizeUpdaterStateWithUpdateEngineStatus();
    }

    /**
     * Free bytes are available blocks times block size; 100,000 blocks of 4096 bytes give
     * 409,600,000.
     */
    public static long getAvailableSize(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSizeLong();
        return statFs.getAvailableBlocksLong() * blockSize;
    }

    /**
     * Throws unless the free space covers fileSize plus the 50 MiB reserve. The exception carries
     * the path and the current state.
     */
    private void checkAvailableSize(String path, long fileSize) throws NotEnoughSpaceException {
        if (getAvailableSize(path) < fileSize + EXTRA_MIN_RESERVE_FREE_SIZE) {
            throw new NotEnoughSpaceException(path, getUpdateState());
        }
    }

    /**
     * Needs a prior successful check and an updater that is not running. A streaming config with a
     * zip URL fetches only the property files and hands off to startStreamingUpdate; otherwise the
     * whole file is downloaded and startUpdateSystem installs it.
     */
    public synchronized void startOtaUpdateFromServer(Context context) throws StopUpdateException {
        if (mSystemUpdateServerXmlInfo == null) {
            throw new StopUpdateException(StopUpdateException.PREPARE_FAIL, getUpdateState(), "Update not ready.");
        }
        if (isUpdaterRunning()) {
            throw new UpdateAlreadyRunning(getUpdateState());
        }
        Log.d(TAG, "Start to download ota");
        // mkdirs also returns false when the folder already exists, so its result only drives a
        // log line.
        final File desDir = new File(Constant.OTA_DOWNLOAD_DESTINATION);
        if (desDir.mkdirs()) {
            Log.d(TAG, "Create folder:" + Constant.OTA_DOWNLOAD_DESTINATION);
        }

        // The extension comes from the URL, so ".../pkg.zip" yields "zip" and the target becomes
        // <destination>/<default name>.zip. Any earlier file with that name is removed first.
        String ota_ext_name = MimeTypeMap.getFileExtensionFromUrl(mSystemUpdateServerXmlInfo.url);
        Log.d(TAG, "Server ota ext:" + ota_ext_name);
        String fullPath = Constant.OTA_DOWNLOAD_DESTINATION + File.separator + Constant.DEFAULT_OTA_FILE_NAME + "." + ota_ext_name;
        final File destFile = new File(fullPath);
        if (destFile.isFile()) {
            destFile.delete();
        }

        if (mStreamingConfig != null &&
                MimeTypeMap.getFileExtensionFromUrl(mSystemUpdateServerXmlInfo.url).equals("zip")) {
            final List<File> propertyFiles = new ArrayList<>();
            try {
                // Each request fetches one byte range [offset, offset + size) of the remote zip
                // into a file named after the entry, so the remote package is never stored whole.
                DownloadQueue downloadQueue = new DownloadQueue();
                // DOWNLOADING is set once, before any request starts, and holds for the whole
                // queue.
                setUpdaterState(UpdaterState.DOWNLOADING);
                for (StreamingUpdateConfig.PackageFile file : mStreamingConfig.getPropertyFiles()) {
                    if (PRE_STREAMING_FILES_SET.contains(file.getFilename())) {
                        Log.d(TAG, "Downloading file " + file.getFilename());
                        downloadQueue.addRequest(new FileStreamingDownload(context,
                                mSystemUpdateServerXmlInfo.url,
                                file.getOffset(),
                                file.getSize(),
                                Paths.get(desDir.getPath(), file.getFilename()).toFile(), null));
                    }
                }
                downloadQueue.registerListener(new DownloadQueue.DownloadListener() {
                    @Override
                    public void onProgressUpdate(int progress, String url) {

                    }

                    @Override
                    public void onStart(long fileSize, String url) {
                        Log.d(TAG, "start to download");
                        // Every started file overwrites the size, so the KiB value comes from
                        // whichever request started last.
                        mOtaPackageSize = (int) (fileSize / 1024);
                    }

                    @Override
                    public void onDownloadCompleted(int flag, File zipFile) {

                    }

                    @Override
                    public void onAllQueueCompleted(int[] code, File[] files) {
                        try {
                            // The first failed, cancelled or network-stopped request decides the
                            // report, and the loop stops there. Later successes are not collected,
                            // so the count check below cannot pass.
                            for (int i = 0; i < code.length; i++) {
                                if (code[i] == FileDownloader.DOWNLOAD_CANCEL || code[i] == FileDownloader.DOWNLOAD_STOP_BY_INTERNET ||
                                        code[i] == FileDownloader.DOWNLOAD_FAIL) {
                                    setUpdaterState(UpdaterState.ERROR);
                                    switch (code[i]) {
                                        case FileDownloader.DOWNLOAD_STOP_BY_INTERNET:
                                            handleComplete(UpdateCompleteCodes.ERROR, SystemUpdateApplication.getAppString(R.string.cannot_download));
                                            break;
                                        case FileDownloader.DOWNLOAD_CANCEL:
                                            handleComplete(UpdateCompleteCodes.CANCEL, SystemUpdateApplication.getAppString(R.string.download_cancel));
                                            break;
                                        case FileDownloader.DOWNLOAD_FAIL:
                                            handleComplete(UpdateCompleteCodes.ERROR, SystemUpdateApplication.getAppString(R.string.download_fail) + ErrorCode.STREAMING_DOWNLOAD_FAIL);
                                            break;
                                    }
                                    break;
                                }
                                if (code[i] == FileDownloader.DOWNLOAD_SUCCESS) {
                                    propertyFiles.add(files[i]);
                                }
                            }
                            // Streaming starts only when every file in PRE_STREAMING_FILES_SET
                            // arrived. DOWNLOAD_COMPLETED is set first because
                            // startStreamingUpdate accepts only IDLE or DOWNLOAD_COMPLETED.
                            if (propertyFiles.size() == PRE_STREAMING_FILES_SET.size()) {
                                try {
                                    setUpdaterState(UpdaterState.DOWNLOAD_COMPLETED);
                                    startStreamingUpdate(context, propertyFiles.toArray(new File[0]), mStreamingConfig);
                                } catch (StopUpdateException e) {
                                    e.printStackTrace();
                                    handleComplete(UpdateCompleteCodes.ERROR, e.getMessage());
                                }
                            }
                        } catch (UpdaterState.InvalidTransitionException e) {
                            Log.d(TAG, "Set state wrong in download task");
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(stringWriter, true);
                            e.printStackTrace(printWriter);
                            String errMsg = stringWriter.toString();
                            setUpdaterStateSilent(UpdaterState.ERROR);
                            handleComplete(UpdateCompleteCodes.ERROR, errMsg + ErrorCode.INVALID_STATE);
                        }
                    }
                });
                downloadQueue.startDownload();
            } catch (UpdaterState.InvalidTransitionException e1) {
                setUpdaterStateSilent(UpdaterState.ERROR);
                e1.printStackTrace();
                Log.d(TAG, "Set state wrong in download task");
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter, true);
                e1.printStackTrace(printWriter);
                String errMsg = stringWriter.toString();
                handleComplete(UpdateCompleteCodes.ERROR, errMsg + ErrorCode.INVALID_STATE);
            }
        } else {
            FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
                @Override
                public void onStart(long fileSize) {
                    try {
                        // Requires three times the announced size plus the reserve, so an 800 MiB
                        // file needs 2,450 MiB free. On failure, the download is stopped with the
                        // exception's message.
                        checkAvailableSize(desDir.getPath(), fileSize * 3);
                        mOtaPackageSize = (int) (fileSize / 1024);
                        setUpdaterState(UpdaterState.DOWNLOADING);
                    } catch (UpdaterState.InvalidTransitionException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Set state wrong in download task");
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter, true);
                        e.printStackTrace(printWriter);
                        String errMsg = stringWriter.toString();
                        mDownloader.stopDownloading(errMsg + ErrorCode.INVALID_STATE);
                    } catch ( NotEnoughSpaceException e ) {
                        mDownloader.stopDownloading(e.getMessage());
                    }
                }

                @Override
                public void onProgressUpdate(int newProgress) {
                    handleUpdateProgress(newProgress);
                }

                @Override
                public void onRemainingTimeUpdate(long time) {
                    handleRemainingTime(time);
                }

                @Override
                public void onCompleted(final int code, final String msg, final File file) {
                    // The outcome is handled on the main looper, so state changes and the call to
                    // startUpdateSystem happen there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switch (code) {
                                    case FileDownloader.DOWNLOAD_FAIL:
                                        setUpdaterState(UpdaterState.ERROR);
                                        handleComplete(UpdateCompleteCodes.ERROR, SystemUpdateApplication.getAppString(R.string.download_fail) + ErrorCode.NONSTREAMING_DOWNLOAD_FAIL);
                                        break;
                                    case FileDownloader.DOWNLOAD_CANCEL:
                                        // A cancelled download passes through ERROR before
                                        // reporting CANCEL. ERROR remains until something such as
                                        // checkOtaUpdateAvailable or errorReset brings the updater
                                        // back to IDLE.
                                        setUpdaterState(UpdaterState.ERROR);
                                        handleComplete(UpdateCompleteCodes.CANCEL, msg != null && msg.length() > 0 ? msg :
                                                SystemUpdateApplication.getAppString(R.string.download_cancel));
                                        break;
                                    // The file is registered for deletion before installing, so it
                                    // is removed whatever the install outcome.
                                    case FileDownloader.DOWNLOAD_SUCCESS:
                                        setUpdaterState(UpdaterState.DOWNLOAD_COMPLETED);
                                        addDownloadFile(file);
                                        // Assigned directly rather than through setPath, which
                                        // would refuse because DOWNLOAD_COMPLETED counts as
                                        // running. That same state is one of the two that
                                        // startUpdateSystem accepts.
                                        mPath = file.getPath();
                                        try {
                                            startUpdateSystem();
                                        } catch (UpdateAlreadyRunning updateAlreadyRunning) {
                                            updateAlreadyRunning.printStackTrace();
                                            handleComplete(UpdateCompleteCodes.ERROR, updateAlreadyRunning.getMessage());
                                        }
                                        break;
                                    case FileDownloader.DOWNLOAD_STOP_BY_INTERNET:
                                        setUpdaterState(UpdaterState.ERROR);
                                        handleComplete(UpdateCompleteCodes.ERROR, SystemUpdateApplication.getAppString(R.string.cannot_download));
                                        break;
                                }
                            } catch (UpdaterState.InvalidTransitionException e) {
                                Log.d(TAG, "Set state wrong in download task");
                                StringWriter stringWriter = new StringWriter();
                                PrintWriter printWriter = new PrintWriter(stringWriter, true);
                                e.printStackTrace(printWriter);
                                String errMsg = stringWriter.toString();
                                setUpdaterStateSilent(UpdaterState.ERROR);
                                handleComplete(UpdateCompleteCodes.ERROR, errMsg + ErrorCode.INVALID_STATE);
                            } finally {
                                // Runs after every outcome, so a later cancelUpdate finds no
                                // downloader to stop.
                                mDownloader = null;
                            }
                        }
                    });
                }
            };

            // The downloader reports its start, progress, remaining time and outcome through the
            // listener built above.
            mDownloader = new FileDownloader(context, mSystemUpdateServerXmlInfo.url, destFile, listener);
            mDownloader.startDownload();
        }
    }

    /**
     * Matches on version prefixes: "7.1.2" gives N_MR1, while null, "5.0" or "10" fall through to
     * P.
     */
    private synchronized int getSdkVersionByName(String versionName) {
        if (versionName != null) {
            if (versionName.startsWith("4.0")) {
                return Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
            } else if (versionName.startsWith("4.1")) {
                return Build.VERSION_CODES.JELLY_BEAN;
            } else if (versionName.startsWith("4.2")) {
                return Build.VERSION_CODES.JELLY_BEAN_MR1;
            } else if (versionName.startsWith("4.3")) {
                return Build.VERSION_CODES.JELLY_BEAN_MR2;
            } else if (versionName.startsWith("4.4")) {
                return Build.VERSION_CODES.KITKAT;
            } else if (versionName.startsWith("5.1")) {
                return Build.VERSION_CODES.LOLLIPOP_MR1;
            } else if (versionName.startsWith("6.0")) {
                return Build.VERSION_CODES.M;
            } else if (versionName.startsWith("7.0")) {
                return Build.VERSION_CODES.N;
            } else if (versionName.startsWith("7.1")) {
                return Build.VERSION_CODES.N_MR1;
            } else if (versionName.startsWith("8.0")) {
                return Build.VERSION_CODES.O;
            } else if (versionName.startsWith("8.1")) {
                return Build.VERSION_CODES.O_MR1;
            } else if (versionName.startsWith("9.0")) {
                return Build.VERSION_CODES.P;
            }
        }
        return Build.VERSION_CODES.P;
    }


    /**
     * Parses the last dot-separated field of Build.DISPLAY, so "X.1.2.3.0045" gives 45. A
     * non-numeric tail becomes a SystemBuildFormatException.
     */
    private long getSystemBuildNumber() throws StopUpdateException {
        String[] buildNumbers = Build.DISPLAY.split("\\.");
        try {
            String number = buildNumbers[buildNumbers.length - 1];
            if (number != null) {
                return Long.parseLong(number);
            } else {
                return Constant.DEFAULT_BUILD_NUMBER;
            }
        } catch (NumberFormatException e) {
            throw new SystemBuildFormatException(e.getMessage(), getUpdateState());
        }
    }

    /**
     * Joins the second and third dot-separated fields of Build.DISPLAY, so "A.1.2.x" gives "1.2".
     * Fewer than three fields throws.
     */
    private String getSystemBuildVersion() throws StopUpdateException {
        String[] buildVersion = Build.DISPLAY.split("\\.");
        if (buildVersion.length < 3) {
            throw new SystemBuildFormatException("System build length wrong. Len:" + buildVersion.length, getUpdateState());
        }
        StringBuilder builder = new StringBuilder();
        builder.append(buildVersion[1]).append(".").append(buildVersion[2]);
        Log.d(TAG, "System build:" + builder.toString());
        return builder.toString();
    }

    /**
     * Reads the third field from the end and needs at least five fields. A "-SS" suffix is
     * stripped, so "a.b.c.1234-SS.d.e" gives 1234.
     */
    private long getSystemVersionCode() throws StopUpdateException {
        String[] rawSystemVersionCode = Build.DISPLAY.split("\\.");
        if (rawSystemVersionCode.length < 5) {
            throw new SystemBuildFormatException("Build display length wrong. Len:" + rawSystemVersionCode.length, getUpdateState());
        }
        try {
            String valueStr = rawSystemVersionCode[rawSystemVersionCode.length - 3];
            if (valueStr != null) {
                if (valueStr.contains("-SS")) {
                    String[] numbers = valueStr.split("-");
                    return Long.parseLong(numbers[0]);
                }
                return Long.parseLong(valueStr);
            } else {
                return Constant.DEFAULT_SYSTEM_VERSION_CODE;
            }
        } catch (NumberFormatException e) {
            throw new SystemBuildFormatException(e.getMessage(), getUpdateState());
        }
    }

    /**
     * Reads the number as a yyyyMMdd date at midnight GMT, in seconds, and accepts it only when it
     * is strictly newer than the device build. 20240302 gives 1709337600, and a parse failure
     * counts as not newer.
     */
    private boolean checkBuildDate(long date) {
        try {
            long buildDate = mDateFormat.parse(String.valueOf(date)).getTime() / 1000L;
            Log.d(TAG, "Build date:" + buildDate + " device utc:" + Constant.BUILD_EPOCH_UTC);
            if (buildDate > Constant.BUILD_EPOCH_UTC) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Validates the streamed metadata on the worker thread, then gives the engine the remote URL
     * with the payload's offset and size, so the engine downloads the payload itself. The
     * downloaded property files are deleted at the end whatever happens.
     */
    private synchronized void startStreamingUpdate(Context context, File[] propertyFiles, StreamingUpdateConfig config) throws StopUpdateException {
        int state = mUpdaterState.get();
        // Only IDLE or a just-finished property download may start a streaming install.
        if (state != UpdaterState.IDLE && state != UpdaterState.DOWNLOAD_COMPLETED) {
            throw new UpdateAlreadyRunning(getUpdateState());
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // KiB of the payload entry alone, not of the whole remote package.
                    mOtaPackageSize = (int) (StreamingUpdateConfig.findPackageFile(config.getPropertyFiles(), PAYLOAD_FILE).getSize() / 1024);
                    setUpdaterState(UpdaterState.UNPACKING);
                    StreamingUpdateConfig.PackageFile payload = StreamingUpdateConfig.findPackageFile(config.getPropertyFiles(), PAYLOAD_FILE);
                    File propertyFile = findFile(propertyFiles, PROPERTY_FILE);
                    File metaData = findFile(propertyFiles, METADATA_FILE_NAME);
                    SystemUpdateInfo info;
                    try {
                        // Metadata that cannot be parsed stops the update with INVALID_META_DATA.
                        info = new SystemUpdateInfo(new FileInputStream(metaData));
                    } catch (SystemUpdateInfo.InvalidMetaException e) {
                        e.printStackTrace();
                        throw new StopUpdateException(StopUpdateException.INVALID_META_DATA, getUpdateState(), ErrorCode.STREAMING_UPDATE_ERROR);
                    }
                    int checkResult = verifyOtaMetaDataForUpdate(info);
                    if (checkResult == BUILD_DATE_CHECK_FAIL) {
                        throw new StopUpdateException(StopUpdateException.CHECK_OTA_DATE_FAIL, getUpdateState(), ErrorCode.STREAMING_UPDATE_ERROR);
                    } else if (checkResult == BUILD_TYPE_NOT_MATCH) {
                        throw new StopUpdateException(StopUpdateException.CHECK_OTA_TYPE_FAIL, getUpdateState(), ErrorCode.STREAMING_UPDATE_ERROR);
                    } else if (checkResult != BUILD_INFO_CHECKED) {
                        throw new StopUpdateException(StopUpdateException.INVALID_OTA_FILE, getUpdateState(), ErrorCode.STREAMING_UPDATE_ERROR);
                    }
                    // Offset and size locate payload.bin inside the remote zip. The properties are
                    // the lines of payload_properties.txt, passed to applyPayload as its key-value
                    // headers.
                    PayloadSpec payloadSpec = PayloadSpec.newBuilder()
                            .offset(payload.getOffset()).size(payload.getSize())
                            .url(mSystemUpdateServerXmlInfo.url).properties(Files.readAllLines(propertyFile.toPath()))
                            .build();
                    setUpdaterState(UpdaterState.VERIFYING);
                    // Last point where the cooperative flag can stop the update. After RUNNING,
                    // cancelUpdate goes through the engine instead.
                    if (mIsCanceled.get()) {
                        throw new CancellationException(getUpdateState());
                    }
                    setUpdaterState(UpdaterState.RUNNING);
                    // Network rules are watched only on this path, where the engine itself pulls
                    // the payload over the network.
                    startMonitoringNetwork(context);
                    mIsUsingStreamingDownload = true;
                    addUpdateRunningTag(USE_STREAM_OTA_UPDATE);
                    mUpdateEngine.applyPayload(payloadSpec.getUrl(),
                            payloadSpec.getOffset(),
                            payloadSpec.getSize(),
                            payloadSpec.getProperties().toArray(new String[0]));

                } catch (CancellationException cancellationException) {
                    deleteUnpackFiles();
                    deleteDownloadOtaFile();
                    deleteUnpackApkFiles();
                    deleteOsExtensionFolder();
                    initializeUpdateState(UpdaterState.IDLE);
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter, true);
                    cancellationException.printStackTrace(printWriter);
                    String errMsg = stringWriter.toString();
                    Log.e(TAG, errMsg);
                    handleComplete(UpdateCompleteCodes.CANCEL, cancellationException.getMessage());
                } catch (IOException | UpdaterState.InvalidTransitionException | StopUpdateException e) {
                    // IO errors are wrapped so their message carries the localized status text and
                    // last state, like the other failures.
                    Throwable error = e;
                    if (error instanceof IOException) {
                        error = new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), error.getMessage());
                    }
                    deleteUnpackFiles();
                    deleteDownloadOtaFile();
                    deleteUnpackApkFiles();
                    deleteOsExtensionFolder();
                    setUpdaterStateSilent(UpdaterState.ERROR);
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter, true);
                    error.printStackTrace(printWriter);
                    String errMsg = stringWriter.toString();
                    Log.e(TAG, errMsg);
                    handleComplete(UpdateCompleteCodes.ERROR, error.getMessage() + ErrorCode.STREAMING_UPDATE_ERROR);
                } finally {
                    Log.d(TAG, "finally");
                    // The property files are only needed to build the payload spec, so they are
                    // deleted whether or not the engine accepted the payload.
                    for (File file : propertyFiles) {
                        file.delete();
                    }
                }
            }
        }, SYSTEM_UPDATE_THREAD);
        mThread.start();
    }

    /**
     * Stores the state and notifies the listener only when the state actually changed. Any
     * InvalidTransitionException propagates to the caller.
     */
    private synchronized void setUpdaterState(int state) throws UpdaterState.InvalidTransitionException {
        int previousState = mUpdaterState.get();
        mUpdaterState.set(state);
        if (previousState != state) {
            handleStateChanged(state);
        }
    }

    /**
     * Used where a refused transition should not stop the flow; the refusal is only logged.
     */
    private void setUpdaterStateSilent(int state) {
        try {
            setUpdaterState(state);
        } catch (UpdaterState.InvalidTransitionException e) {
            Log.e(TAG, "Failed to set updater state", e);
        }
    }

    /**
     * Installs the package at mPath on the worker thread. It validates the file, unpacks a
     * combined package, checks metadata, copies the package to the engine's folder, computes the
     * payload location and starts the engine. Extension-only packages skip the engine and finish
     * here.
     */
    public synchronized void startUpdateSystem() throws UpdateAlreadyRunning {
        int state = mUpdaterState.get();
        if (state != UpdaterState.IDLE && state != UpdaterState.DOWNLOAD_COMPLETED) {
            throw new UpdateAlreadyRunning(getUpdateState());
        }

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared on each run so a config left from an earlier package cannot select the
                // app step.
                mAppConfig = null;
                // A unique per-run folder under the download destination, named by a 32-character
                // UUID without dashes. deleteOsExtensionFolder removes it later.
                File tempFolders = new File(Constant.OTA_DOWNLOAD_DESTINATION, UUID.randomUUID().toString().replace("-", ""));

                try {
                    File path = new File(mPath);
                    String ext = MimeTypeMap.getFileExtensionFromUrl(path.getPath());
                    // The file must exist and its path must end in .zip; anything else is
                    // FILE_NOT_EXIST.
                    if (path.exists() && ext.equals("zip")) {

                        if (!tempFolders.exists() && !tempFolders.mkdirs()) {
                            Log.e(TAG, "Cannot create temp folder. dir:" + tempFolders.getPath());
                            throw new StopUpdateException(StopUpdateException.CANNOT_ACCESS_STORAGE, getUpdateState(), ErrorCode.NOSTREAMING_UPDATE_ERROR);
                        }
                    } else {
                        throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), ErrorCode.NOSTREAMING_UPDATE_ERROR);
                    }
                    mOtaPackageSize = (int) (path.length() / 1024);
                    setUpdaterState(UpdaterState.UNPACKING);
                    // A package counts as combined when its extension archive is listed before any
                    // payload entry.
                    mIsCombinedOtaFile = isCombinedOta(path);
                    if (mIsCombinedOtaFile) {
                        // Extracts into a second random folder inside tempFolders, so the
                        // extension folder sits two levels below tempFolders.
                        File[] unpackFiles = unpackZip(path.getPath(), tempFolders.getPath() + File.separator + UUID.randomUUID().toString().replace("-", ""));
                        // Everything extracted starts in this set. Each artifact kept for a later
                        // step is taken out, and whatever remains is deleted below.
                        Set<File> files = new HashSet<>(Arrays.asList(unpackFiles));
                        File targetFolder = getOsExtensionDirectory(unpackFiles);
                        try {
                            // The app config is read only when the extension folder holds it. In
                            // that case the folder and the APK list are kept for the app step, and
                            // the folder is removed from the cleanup set.
                            File appConfigFile = new File(targetFolder.getPath() + File.separator + AppConfigFileHelper.CONFIG_FILE_NAME);
                            if (appConfigFile.exists() && targetFolder != null) {
                                if (targetFolder.exists()) {
                                    mAppConfig = AppConfigFileHelper.getConfigFromFile(targetFolder.getPath() + File.separator + AppConfigFileHelper.CONFIG_FILE_NAME);
                                    mOsExtensionFolder = targetFolder;
                                }

                                if (targetFolder.exists()) {
                                    mUpdateApps = getApkFilesFromOsExtensionFolder(targetFolder);
                                    files.remove(targetFolder);
                                }
                            }
                        } catch (IOException e) {
                            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), "IO error when finding app config file.\n" + e.getMessage());
                        }

                        // The boot animation, OEM config and media folder are looked for among the
                        // extension folder's direct children. Each one found is removed from the
                        // cleanup set.
                        mBootAnimationFile = BootAnimationFileHelper.getBootAnimationFile(targetFolder.listFiles());
                        if (mBootAnimationFile != null) {
                            files.remove(mBootAnimationFile);
                        }

                        // The OEM config file is also registered for deletion, which happens only
                        // after setConfig has read it at completion.
                        mOemConfigFile = getOemConfigFile(targetFolder.listFiles());
                        if (mOemConfigFile != null) {
                            files.remove(mOemConfigFile);
                            addDownloadFile(mOemConfigFile);
                        }
                        mOemAppMediaFolder = OemAppMediaFolderHelper.getOemAppMediaFolder(targetFolder.listFiles());
                        if (mOemAppMediaFolder != null) {
                            files.remove(mOemAppMediaFolder);
                        }
                        // The first zip among the top-level extracted files, other than the boot
                        // animation copy, is the inner OTA package. When there is none, path
                        // becomes null and only the extension steps run.
                        File otaZip = findOtaZip(unpackFiles);
                        path = otaZip;
                        if (otaZip != null) {
                            files.remove(otaZip);
                            addDownloadFile(path);
                        }

                        // Everything still in the set is deleted now.
                        deleteAllFile(files.toArray(new File[0]));
                    }
                    // Proceeds when there is either a package file to install or a combined
                    // package with extension content only.
                    if (path != null || mIsCombinedOtaFile) {
                        if (path != null) {
                            // Product and date are checked on the package's own metadata before
                            // anything is copied.
                            int checkResult = checkOtaFileUpdatable(path);
                            if (checkResult == BUILD_DATE_CHECK_FAIL) {
                                throw new StopUpdateException(StopUpdateException.CHECK_OTA_DATE_FAIL, getUpdateState(), ErrorCode.NOSTREAMING_UPDATE_ERROR);
                            } else if (checkResult == BUILD_TYPE_NOT_MATCH) {
                                throw new StopUpdateException(StopUpdateException.CHECK_OTA_TYPE_FAIL, getUpdateState(), ErrorCode.NOSTREAMING_UPDATE_ERROR);
                            } else if (checkResult != BUILD_INFO_CHECKED) {
                                throw new StopUpdateException(StopUpdateException.INVALID_OTA_FILE, getUpdateState(), ErrorCode.NOSTREAMING_UPDATE_ERROR);
                            }

                            // The compatibility file is extracted to the temp folder and kept in
                            // sUnpackFiles so completion can delete it. A package without it
                            // stores a null entry.
                            sUnpackFiles = new File[]{unpackOneFileFromZip(path.getPath(), tempFolders.getPath(), COMPATIBILITY_FILE)};
                            // The package is copied to a fixed name in the OTA package folder, and
                            // any earlier copy there is removed first.
                            File des = new File(Constant.OTA_PACKAGE_DESTINATION, "ota_package.zip");
                            if (des.exists()) {
                                Log.d(TAG, "Delete old OTA file in " + des.getAbsolutePath());
                                des.delete();
                            }
                            // The copy reports progress and obeys the cancel flag.
                            copy(tempFolders, path, des);
                            addDownloadFile(des);
                            if (des.exists() && des.canRead()) {
                                // Mode 777 is applied recursively to the copy and the chmod result
                                // is ignored, while a missing or unreadable copy stops the update.
                                changePermissionRecursive(des.getPath(), 777);
                            } else {
                                throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), "cannot access " + des.getPath());
                            }
                            // Last cooperative cancel point before the engine takes over.
                            if (mIsCanceled.get()) {
                                throw new CancellationException(getUpdateState());
                            }
                            setUpdaterState(UpdaterState.VERIFYING);
                            PayloadSpec payloadSpec = forNonStreaming(des);
                            setUpdaterState(UpdaterState.RUNNING);

                            // From here the engine owns the update, and progress and the result
                            // arrive through mCallbackImplement.
                            mUpdateEngine.applyPayload(payloadSpec.getUrl(),
                                    payloadSpec.getOffset(),
                                    payloadSpec.getSize(),
                                    payloadSpec.getProperties().toArray(new String[0]));
                        } else {
                            // With no payload to apply, this branch does what
                            // onPayloadApplicationComplete would: apply the OEM config, clean up,
                            // choose the follow-up state, and report unless a follow-up step is
                            // pending. On success the message passed on is null.
                            if (path == null && mIsCombinedOtaFile) {
                                Thread.sleep(100);
                                int completeCode = UpdateCompleteCodes.SUCCESS;
                                String message = UpdateCompleteCodes.getCompleteCodeName(completeCode);
                                if (mOemConfigFile != null) {
                                    try {
                                        mOemConfigUtils.setConfig(mOemConfigFile);
                                    } catch (OemConfigUtils.OemConfigException e) {
                                        e.printStackTrace();
                                        message = "Error when loading oem config file. " + e.getMessage();
                                        completeCode = UpdateCompleteCodes.ERROR;
                                    }
                                }
                                removeUpdateRunningTag();
                                deleteDownloadOtaFile();
                                deleteUnpackFiles();
                                switch (completeCode) {
                                    case UpdateCompleteCodes.SUCCESS:
                                        if (mBootAnimationFile != null) {
                                            setUpdaterStateSilent(UpdaterState.UPDATING_BOOT_ANIMATION);
                                        } else if (mOemAppMediaFolder != null) {
                                            setUpdaterStateSilent(UpdaterState.UPDATING_OEM_APP_MEDIA);
                                        } else if (mAppConfig != null || mUpdateApps != null) {
                                            setUpdaterStateSilent(UpdaterState.UPDATING_APP);
                                        } else {
                                            setUpdaterStateSilent(UpdaterState.REBOOT_REQUIRED);
                                        }
                                        break;
                                    case UpdateCompleteCodes.ERROR:
                                        deleteUnpackApkFiles();
                                        deleteOsExtensionFolder();
                                        setUpdaterStateSilent(UpdaterState.ERROR);
                                        String updateMessage = UpdateCompleteCodes.getUpdateEngineCodeName(completeCode);
                                        if (updateMessage == null) {
                                            updateMessage = SystemUpdateApplication.getAppString(R.string.unknown_error);
                                        }
                                        mLastErrorMsg = updateMessage;
                                        break;
                                    case UpdateCompleteCodes.CANCEL:
                                        deleteUnpackApkFiles();
                                        deleteOsExtensionFolder();
                                        initializeUpdateState(UpdaterState.IDLE);
                                        break;
                                }
                                if (getUpdateState() != UpdaterState.UPDATING_APP &&
                                        getUpdateState() != UpdaterState.UPDATING_BOOT_ANIMATION &&
                                        getUpdateState() != UpdaterState.UPDATING_OEM_APP_MEDIA) {
                                    handleComplete(completeCode, completeCode == UpdateCompleteCodes.ERROR ? message : null);
                                }
                            }
                        }
                    } else {
                        throw new StopUpdateException(StopUpdateException.INVALID_OTA_FILE, getUpdateState(), ErrorCode.NOSTREAMING_UPDATE_ERROR);
                    }
                } catch (CancellationException cancellationException) {
                    // A cancel removes all temporary artifacts, returns to IDLE and clears the
                    // running tag before reporting CANCEL. tempFolders.delete removes the folder
                    // only if it is empty, as File.delete does.
                    deleteUnpackFiles();
                    deleteDownloadOtaFile();
                    deleteUnpackApkFiles();
                    deleteOsExtensionFolder();
                    initializeUpdateState(UpdaterState.IDLE);
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter, true);
                    cancellationException.printStackTrace(printWriter);
                    String errMsg = stringWriter.toString();
                    Log.e(TAG, errMsg);
                    // Only an already empty temp folder goes here; a non-empty one was handled by
                    // deleteOsExtensionFolder or stays.
                    tempFolders.delete();
                    removeUpdateRunningTag();
                    handleComplete(UpdateCompleteCodes.CANCEL, cancellationException.getMessage());
                } catch (StopUpdateException | UpdaterState.InvalidTransitionException | Exception e) {
                    // Catches runtime exceptions too, so any failure on the worker thread ends as
                    // ERROR with the exception's message.
                    deleteUnpackFiles();
                    deleteDownloadOtaFile();
                    deleteUnpackApkFiles();
                    deleteOsExtensionFolder();
                    setUpdaterStateSilent(UpdaterState.ERROR);
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter, true);
                    e.printStackTrace(printWriter);
                    String errMsg = stringWriter.toString();
                    Log.e(TAG, errMsg);
                    tempFolders.delete();
                    removeUpdateRunningTag();
                    handleComplete(UpdateCompleteCodes.ERROR, e.getMessage());
                } finally {
                    Log.d(TAG, "finally");
                }
            }
        }, SYSTEM_UPDATE_THREAD);
        mThread.start();
    }

    /**
     * The server's minimum is compared against the device build epoch, so a minimum of 1700000000
     * is met by a device built at 1710000000. A negative minimum is rejected.
     */
    private boolean checkMinVersion(long minVersion) throws StopUpdateException {
        if (minVersion < 0) {
            throw new StopUpdateException(StopUpdateException.INVALID_MIN_VER, getUpdateState(), "");
        }
        long deviceBuildDate = Constant.BUILD_EPOCH_UTC;
        Log.d(TAG, "date:" + deviceBuildDate);
        try {
            if (deviceBuildDate >= minVersion) {
                return true;
            }
        } catch (NumberFormatException e) {
            throw new StopUpdateException(StopUpdateException.INVALID_MIN_VER, getUpdateState(), "");
        }
        return false;
    }

    /**
     * Rejects missing metadata or a negative timestamp. It then requires the metadata product type
     * to equal the fingerprint's product name and rejects a package older than the device build.
     */
    private int verifyOtaMetaDataForUpdate(SystemUpdateInfo info) throws StopUpdateException {
        if (info == null || info.buildTimestamp < 0) {
            throw new StopUpdateException(StopUpdateException.INVALID_META_DATA, getUpdateState(), "");
        }
        String productName = getProductName();
        String buildType = info.productType;
        if (productName == null) {
            throw new StopUpdateException(StopUpdateException.GET_SYSTEM_BUILD_INFO_FAIL, getUpdateState(), "");
        }
        if (productName.equals(buildType)) {
            try {
                long deviceBuildDate = Constant.BUILD_EPOCH_UTC;
                long newOtaDate = info.buildTimestamp;

                // An equal timestamp passes, so the same build can be installed again. A device at
                // 1710000000 rejects a package stamped 1709999999.
                if (deviceBuildDate > newOtaDate) {
                    return BUILD_DATE_CHECK_FAIL;
                }
                return BUILD_INFO_CHECKED;
            } catch (NumberFormatException e) {
                throw new StopUpdateException(StopUpdateException.INVALID_META_DATA, getUpdateState(), "");
            }
        } else {
            return BUILD_TYPE_NOT_MATCH;
        }
    }

    /**
     * Records the server URL in system settings, then runs the check on a new thread; nothing is
     * checked when no SystemUpdateListener is registered. CheckUpdateListener is called on that
     * thread or in the downloader's callback, not on the main looper.
     */
    public synchronized void checkOtaUpdateAvailable(final Context context, final CheckUpdateListener listener) {
        final String serverUrl = Constant.DRAMETIX_OTA_XML_URL;

        // An empty URL only shows a toast; the check still goes on.
        if (serverUrl == null || serverUrl.equals("")) {
            Toast.makeText(context, "No OTA link found in device!",
                    Toast.LENGTH_LONG).show();
        }

        Settings.System.putString(context.getContentResolver(), Constant.OTA_URL_SETTING_DB_NAME, serverUrl);

        if (mListener == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A previous error is cleared so checks can run again. Any other busy state
                    // reports UPDATER_BUSY.
                    if (mUpdaterState.get() == UpdaterState.ERROR) {
                        initializeUpdateState(UpdaterState.IDLE);
                    } else if (mUpdaterState.get() != UpdaterState.IDLE) {
                        throw new UpdateAlreadyRunning(getUpdateState());
                    }
                    QueryXmlForUpdate query = new QueryXmlForUpdate(serverUrl);
                    // Build epoch seconds times 1000 give the date, so 1709337600 becomes
                    // "20240302" and the server entry for "build.20240302" is looked up.
                    Date date = new Date(Constant.BUILD_EPOCH_UTC * 1000L);
                    String dateId = mDateFormat.format(date);
                    mSystemUpdateServerXmlInfo = query.checkUpdate("build." + dateId);
                    if (mSystemUpdateServerXmlInfo == null) {
                        throw new UpdateServerInfoInvalid();
                    } else if (!checkMinVersion(mSystemUpdateServerXmlInfo.minimumVer)) {
                        mSystemUpdateServerXmlInfo = null;
                        listener.onCompleted(UPDATE_CHECK_UP_TO_DATE, null, null);
                        return;
                    }
                    // Without a streaming config, availability is decided by the build date alone.
                    // With one, the package's metadata is fetched and checked as an install would
                    // check it.
                    mStreamingConfig = QueryJsonForStreaming.getInstance().getStreamUpdateConfig(mSystemUpdateServerXmlInfo.configUrl);
                    if (mStreamingConfig == null) {
                        // The server build number is read as a yyyyMMdd date. A value that is not
                        // a number ends as UPDATE_SERVER_ERROR.
                        if (checkBuildDate(Long.parseLong(mSystemUpdateServerXmlInfo.buildNumber))) {
                            SystemUpdateInfo info = new SystemUpdateInfo();
                            info.buildDisp = mSystemUpdateServerXmlInfo.buildNumber;
                            info.systemBuildDate = mSystemUpdateServerXmlInfo.buildNumber;
                            info.description = mSystemUpdateServerXmlInfo.description;
                            info.buildVersion = mSystemUpdateServerXmlInfo.buildVersion;
                            // The package size is fetched from the URL for display; the rest of
                            // the info comes from server fields only.
                            info.otaFileKbSize = FileDownloader.getFileSizeFromUrl(mSystemUpdateServerXmlInfo.url);
                            info.downloadUrl = mSystemUpdateServerXmlInfo.url;
                            listener.onCompleted(UPDATE_CHECK_AVAILABLE, null, info);
                        } else {
                            mSystemUpdateServerXmlInfo = null;
                            listener.onCompleted(UPDATE_CHECK_UP_TO_DATE, null, null);
                        }
                    } else {
                        File desDir = new File(Constant.OTA_DOWNLOAD_DESTINATION);
                        if (desDir.mkdirs()) {
                            Log.d(TAG, "Create folder:" + Constant.OTA_DOWNLOAD_DESTINATION);
                        }
                        // The metadata range is saved under a fixed name in the download folder,
                        // and a stale copy is removed first.
                        File destFile = new File(Constant.OTA_DOWNLOAD_DESTINATION + File.separator + METADATA_FILE_NAME);
                        if (destFile.isFile()) {
                            destFile.delete();
                        }
                        StreamingUpdateConfig.PackageFile file = null;
                        for (StreamingUpdateConfig.PackageFile targetFile : mStreamingConfig.getPropertyFiles()) {
                            if (targetFile.getFilename().equals(METADATA_FILE_NAME)) {
                                file = targetFile;
                                Log.d(TAG, "Downloading file " + file.getFilename());
                                break;
                            }
                        }

                        if (file != null) {
                            // Downloads only the metadata entry's byte range from the remote
                            // package.
                            FileDownloader downloader = new FileStreamingDownload(context, mSystemUpdateServerXmlInfo.url,
                                    file.getOffset(), file.getSize(), destFile, new FileDownloader.DownloadListener() {
                                @Override
                                public void onStart(long fileSize) {
                                }

                                @Override
                                public void onProgressUpdate(int newProgress) {
                                }

                                @Override
                                public void onRemainingTimeUpdate(long time) {
                                }

                                @Override
                                public void onCompleted(int code, String msg, File metaFile) {
                                    // A missing file or a failed download is reported as a
                                    // connection failure.
                                    if (code == FileDownloader.DOWNLOAD_SUCCESS && metaFile != null) {
                                        try {
                                            SystemUpdateInfo systemUpdateInfo = new SystemUpdateInfo(new FileInputStream(metaFile));
                                            systemUpdateInfo.systemBuildDate = mSystemUpdateServerXmlInfo.buildNumber;
                                            systemUpdateInfo.buildVersion = mSystemUpdateServerXmlInfo.buildVersion;
                                            systemUpdateInfo.description = mSystemUpdateServerXmlInfo.description;
                                            systemUpdateInfo.otaFileKbSize = FileDownloader.getFileSizeFromUrl(mSystemUpdateServerXmlInfo.url);
                                            systemUpdateInfo.downloadUrl = mSystemUpdateServerXmlInfo.url;
                                            // Only a matching product with a build date not older
                                            // than the device's counts as available; anything else
                                            // is reported as up to date.
                                            if (verifyOtaMetaDataForUpdate(systemUpdateInfo) == BUILD_INFO_CHECKED) {
                                                listener.onCompleted(UPDATE_CHECK_AVAILABLE, "", systemUpdateInfo);
                                            } else {
                                                listener.onCompleted(UPDATE_CHECK_UP_TO_DATE, "", null);
                                            }

                                        } catch (StopUpdateException e) {
                                            e.printStackTrace();
                                            listener.onCompleted(UPDATE_SERVER_ERROR, e.getMessage(), null);
                                        } catch (SystemUpdateInfo.InvalidMetaException e) {
                                            e.printStackTrace();
                                            listener.onCompleted(UPDATE_CHECK_STREAMING_META_INVALID, "", null);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            listener.onCompleted(UPDATE_CHECK_FAIL, e.getMessage(), null);
                                        } finally {
                                            // The metadata copy is removed after every parse
                                            // attempt.
                                            metaFile.delete();
                                        }
                                    } else {
                                        listener.onCompleted(UPDATE_CHECK_CONNECT_SERVER_FAIL, "", null);

                                    }
                                }
                            });
                            downloader.setIgnoreNetworkCheck(true);
                            downloader.startDownload();
                        } else {
                            throw new UpdateServerInfoInvalid();
                        }
                    }
                } catch (UpdateAlreadyRunning updateAlreadyRunning) {
                    // Catch order matters here: SystemBuildFormatException is a
                    // StopUpdateException, so it must be caught before the general
                    // StopUpdateException clause.
                    listener.onCompleted(UPDATER_BUSY, "", null);
                } catch (XmlPullParserException | VersionXMLParser.XmlFormatError | UpdateServerInfoInvalid
                         | NumberFormatException e) {
                    listener.onCompleted(UPDATE_SERVER_ERROR, "", null);
                } catch (ConnectException e) {
                    listener.onCompleted(UPDATE_CHECK_CONNECT_SERVER_FAIL, "", null);
                } catch (SystemBuildFormatException e) {
                    listener.onCompleted(UPDATE_CHECK_SYSTEM_BUILD_FORMAT_ERROR, "", null);
                } catch (StopUpdateException | IOException e) {
                    listener.onCompleted(UPDATE_CHECK_FAIL, e.getMessage(), null);
                }
            }
        }).start();

    }

    /**
     * Computes where the data of payload.bin starts inside a local zip by walking the central
     * directory in order. Each entry adds a 30-byte local header, its name and its extra field,
     * then its compressed size. For example, a first entry "a.txt" of 100 bytes puts the next
     * header at 135, so the data of payload.bin starts at 135 + 30 + 11 = 176.
     */
    private synchronized PayloadSpec forNonStreaming(File file) throws StopUpdateException {
        List<String> properties = new ArrayList<>();
        long offset = 0;
        long payloadOffset = 0;
        long size = 0;
        boolean payloadOffsetGot = false;

        try (FileInputStream fileInputStream = new FileInputStream(file);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
             ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entry = zipFile.entries();
            while (entry.hasMoreElements()) {
                ZipEntry zipEntry = entry.nextElement();
                String filename = zipEntry.getName();
                /* See if there are any extra bytes in the local file header that
                 * may precede the file data. */
                long extraSizeLen = zipEntry.getExtra() != null ? zipEntry.getExtra().length : 0;
                // Header bytes are counted before the directory check, so directory entries still
                // move the offset.
                offset += 30 /* Local file header size. */ + filename.length() + extraSizeLen;
                if (zipEntry.isDirectory()) {
                    continue;
                }

                long entrySize = zipEntry.getCompressedSize();

                if (PAYLOAD_FILE.equals(filename)) {
                    size = entrySize;
                    // The engine reads the payload bytes directly at the offset, so a compressed
                    // payload.bin is rejected as an invalid package.
                    if (zipEntry.getMethod() != ZipEntry.STORED) {
                        throw new IOException(SystemUpdateApplication.getAppString(R.string.invalid_ota_file));
                    }
                    payloadOffset = offset;
                    payloadOffsetGot = true;
                } else if (PROPERTY_FILE.equals(filename)) {
                    // get the property file list
                    int length = 0;
                    byte[] buf = new byte[1024];

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    while ((length = zipInputStream.read(buf)) != -1) {
                        output.write(buf, 0, length);
                    }


                    // Property lines are read through the ZipFile, one list element per line, as
                    // applyPayload takes them.
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String lineContent;
                    while ((lineContent = reader.readLine()) != null) {
                        properties.add(lineContent);
                    }

                    reader.close();
                    inputStream.close();
                    output.close();
                }
                offset += entrySize;

                // Stops once both the payload offset and the property lines are known; later
                // entries do not matter.
                if (payloadOffsetGot && properties.size() > 0) {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), "Checking non-streaming ota.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), e.getMessage());
        }

        // Both pieces are required; a package missing either gives PAYLOAD_NOT_FOUND.
        if (!payloadOffsetGot || properties.isEmpty()) {
            throw new StopUpdateException(StopUpdateException.PAYLOAD_NOT_FOUND, getUpdateState(), "Checking non-streaming ota.");
        }

        return PayloadSpec.newBuilder()
                .url("file://" + file.getAbsolutePath())
                .offset(payloadOffset)
                .size(size)
                .properties(properties)
                .build();
    }

    /**
     * Streams the zip and extracts the first entry whose full name equals fileName into outputDir,
     * under its base name. Returns null when the folder cannot be created or no entry matches. A
     * cancellation deletes all of outputDir.
     */
    private File unpackOneFileFromZip(String sourceZip, String outputDir, String fileName) throws StopUpdateException {
        try {
            File targetDir = new File(outputDir);
            File upZipFile;
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Log.e(TAG, "Cannot create temp folder. dir:" + targetDir.getPath());
                return null;
            }

            FileInputStream fis = new FileInputStream(sourceZip);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            int read;
            long readSize = 0;
            long size = 0;
            File res = null;
            FileOutputStream fos;

            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                size = ze.getSize();

                String path = ze.getName();
                if (path.equals(fileName)) {
                    Log.d(TAG, "free space:" + targetDir.getFreeSpace());
                    // Space is checked per entry against its uncompressed size plus the reserve.
                    checkAvailableSize(targetDir.getPath(), size);
                    path = targetDir.getAbsoluteFile() + "/" + path.substring(path.lastIndexOf("/") + 1);

                    fos = new FileOutputStream(path);

                    while ((read = zis.read(buffer)) != -1) {
                        if (mIsCanceled.get()) {
                            fos.close();
                            zis.close();
                            FileUtils.deleteContentsAndDir(targetDir);
                            throw new CancellationException(getUpdateState());
                        }
                        readSize += read;
                        fos.write(buffer, 0, read);
                        // Progress is bytes written against the entry's size, capped at 100, so 3
                        // MiB of a 12 MiB entry gives 25.
                        int progress = Math.round(100L * readSize / size);
                        if (progress > 100) {
                            progress = 100;
                        }
                        handleUpdateProgress(progress);
                    }
                    fos.close();
                    zis.closeEntry();
                    upZipFile = new File(path);
                    if (upZipFile.exists()) {
                        res = upZipFile;
                        break;
                    } else {
                        res = null;
                        upZipFile = null;
                    }
                }
            }
            zis.close();
            return res;
        } catch (CancellationException cancellationException) {
            // Rethrown as a fresh CancellationException carrying the current state.
            throw new CancellationException(getUpdateState());
        } catch (IOException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), "Unpacking zip file.\n" + e.getMessage());

        }

    }

    /**
     * Reads the first non-directory entry whose name ends with "metadata", such as
     * "META-INF/com/android/metadata", fully into memory, parses it and runs
     * verifyOtaMetaDataForUpdate. A zip without such an entry is INVALID_META_DATA.
     */
    private synchronized int checkOtaFileUpdatable(File file) throws StopUpdateException {
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {

            ZipEntry entry;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                String filename = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (!filename.endsWith(METADATA_FILE_NAME)) {
                    continue;
                }

                int length;
                byte[] buf = new byte[1024];

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while ((length = zipInputStream.read(buf)) != -1) {
                    output.write(buf, 0, length);
                }

                ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
                SystemUpdateInfo info;
                try {
                    info = new SystemUpdateInfo(input);
                } catch (SystemUpdateInfo.InvalidMetaException e) {
                    throw new StopUpdateException(StopUpdateException.INVALID_META_DATA, getUpdateState(), "Checking ota updatable.");
                }
                return verifyOtaMetaDataForUpdate(info);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), "Checking ota updatable.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), "Checking ota updatable.\n" + e.getMessage());
        }

        throw new StopUpdateException(StopUpdateException.INVALID_META_DATA, getUpdateState(), "Checking ota updatable.");
    }

    /**
     * Extracts every file entry flat into targetPath, dropping directories from names, so entries
     * with the same base name overwrite each other. The extension archive is decrypted in two
     * layers with KEY into its own folder, and both archives are removed. Returns the extracted
     * files and that folder, or null when a folder cannot be created.
     */
    private File[] unpackZip(String sourcePath, String targetPath) throws StopUpdateException {
        File targetDir;
        FileInputStream fis;
        ZipInputStream zis;
        ZipEntry ze;
        FileOutputStream fos;
        byte[] buffer = new byte[8192];
        int read;
        long size;
        long readSize = 0;
        File zipFile;
        Log.e(TAG, "unpackZip");
        List<File> extractFiles = new ArrayList<>();
        try {
            zipFile = new File(sourcePath);
            targetDir = new File(targetPath);
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Log.e(TAG, "Cannot create temp folder. dir:" + targetDir.getPath());
                return null;
            }
            // The space check uses the zip's size, and progress compares bytes written against
            // that same size, capped at 100; 150 MiB written from a 200 MiB zip gives 75.
            Log.d(TAG, "free space:" + targetDir.getFreeSpace());
            size = zipFile.length();
            checkAvailableSize(targetDir.getPath(), size);

            fis = new FileInputStream(sourcePath);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                String path = ze.getName();
                String fileName = path.substring(path.lastIndexOf("/") + 1);

                path = targetDir.getAbsoluteFile() + "/" + fileName;

                fos = new FileOutputStream(path);

                while ((read = zis.read(buffer)) != -1) {
                    // A cancel deletes the whole target folder before the exception propagates.
                    if (mIsCanceled.get()) {
                        fos.close();
                        zis.close();
                        FileUtils.deleteContentsAndDir(targetDir);
                        throw new CancellationException(getUpdateState());
                    }
                    readSize += read;
                    fos.write(buffer, 0, read);
                    int progress = Math.round(100L * readSize / size);
                    if (progress > 100) {
                        progress = 100;
                    }
                    handleUpdateProgress(progress);
                }
                fos.close();
                zis.closeEntry();
                File extractFile = new File(path);

                if (fileName.equals(OS_EXTENSION_FILE_NAME)) {
                    File extractFolder = new File(targetDir.getAbsolutePath() + File.separator + OS_EXTENSION_FOLDER_NAME);
                    if (!extractFolder.exists() && !extractFolder.mkdirs()) {
                        Log.e(TAG, "Cannot create temp folder. dir:" + extractFolder.getPath());
                        return null;
                    }
                    // The extension archive is password protected and nests a second protected archive
                    net.lingala.zip4j.ZipFile targetZipFile = new net.lingala.zip4j.ZipFile(extractFile);
                    // The same password opens both layers.
                    targetZipFile.setPassword(new String(KEY).toCharArray());
                    targetZipFile.extractAll(extractFolder.getAbsolutePath());

                    // The outer layer yields an inner archive of the same name, which is extracted
                    // into the same folder.
                    File innerZip = new File(extractFolder.getAbsolutePath(), OS_EXTENSION_FILE_NAME);
                    net.lingala.zip4j.ZipFile innerZipFile = new net.lingala.zip4j.ZipFile(innerZip);
                    innerZipFile.setPassword(new String(KEY).toCharArray());
                    innerZipFile.extractAll(extractFolder.getAbsolutePath());

                    if (extractFolder.exists()) {
                        extractFiles.add(extractFolder);
                    }

                    // Both archives are removed so the folder holds only the extension content.
                    extractFile.delete();
                    innerZip.delete();

                } else {
                    if (extractFile.exists()) {
                        extractFiles.add(extractFile);
                    }
                }
            }
            zis.close();
        } catch (CancellationException e) {
            throw new CancellationException(getUpdateState());
        } catch (IOException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), "Unpacking zip file.\n" + e.getMessage());
        }
        Log.e(TAG, "unpackZip finish");
        return extractFiles.toArray(new File[0]);
    }

    /**
     * Copies with a 1 KiB buffer and reports percent done after each block, so 512 MiB of 1 GiB
     * gives 50. A cancel removes the partial copy and the whole temp folder.
     */
    private void copy(File tempFolders, File src, File dest) throws StopUpdateException {
        InputStream is = null;
        OutputStream os = null;
        byte[] readByte = new byte[1024];
        int count;
        long size = 0;
        long length = 0;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);
            length = src.length();
            // The destination file already exists at this point, because the output stream created
            // it, so StatFs can use its path.
            checkAvailableSize(dest.getPath(), length);
            while ((count = is.read(readByte)) > 0) {
                if (mIsCanceled.get()) {
                    os.close();
                    is.close();
                    dest.delete();
                    FileUtils.deleteContentsAndDir(tempFolders);
                    throw new CancellationException(getUpdateState());
                }
                size += count;
                os.write(readByte, 0, count);
                long progressVal = 100L * size / length;
                handleUpdateProgress(Math.round(progressVal));
            }
            os.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), "Copying file.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), "Copying file.\n" + e.getMessage());
        } finally {
            // Also closed when the space check or a read or write stops the copy.
            org.apache.commons.io.IOUtils.closeQuietly(os, is);
        }
    }

    /**
     * Returns the first directory named os_extension among the given files, or null.
     */
    private File getOsExtensionDirectory(File[] files) {
        for (File file : files) {
            if (file.getName().equals(OS_EXTENSION_FOLDER_NAME) && file.isDirectory()) {
                return file;
            }
        }
        return null;
    }

    /**
     * APKs are looked up under oem_app/app inside the extension folder.
     */
    private File[] getApkFilesFromOsExtensionFolder(File file) {
        return OemAppUtils.getAllApks(file.getAbsolutePath() + File.separator + "oem_app" + File.separator + "app");
    }

    /**
     * Filters by URL-style extension, so only names ending in .apk are kept. Null input gives
     * null, and no matches give an empty array.
     */
    private File[] getApkFiles(File[] files) {
        if (files != null) {
            List<File> apkFiles = new ArrayList<>();
            for (File file : files) {
                if (MimeTypeMap.getFileExtensionFromUrl(file.getPath()).equals("apk")) {
                    apkFiles.add(file);
                }
            }
            return apkFiles.toArray(new File[0]);
        }
        return null;
    }

    /**
     * Returns the first file whose name equals the OEM config name, or null.
     */
    private File getOemConfigFile(File[] files) {
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(OemConfigUtils.OEM_CONFIG_FILE_NAME)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first .zip other than the boot animation copy, in the order the files were
     * extracted.
     */
    private File findOtaZip(File[] files) {
        if (files != null) {
            for (File file : files) {
                if (MimeTypeMap.getFileExtensionFromUrl(file.getPath()).equals("zip") && !file.getName().equals(BootAnimationFileHelper.COPY_FILE_NAME)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Scans the central directory in order and returns true on the extension archive. Meeting
     * payload.bin, payload_properties.txt or compatibility.zip first ends the scan with false, so
     * the archive must be listed before them.
     */
    private boolean isCombinedOta(File file) throws StopUpdateException {
        Enumeration<? extends ZipEntry> entries;
        try (ZipFile zipFile = new ZipFile(file)) {
            entries = zipFile.entries();
            ZipEntry entry;
            while (entries.hasMoreElements()) {
                // The cancel flag is checked for each entry, so a large directory can be abandoned
                // part way.
                if (mIsCanceled.get()) {
                    throw new CancellationException(getUpdateState());
                }
                entry = entries.nextElement();
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (entryName.equals(PAYLOAD_FILE) ||
                        entryName.equals(PROPERTY_FILE) ||
                        entryName.equals(COMPATIBILITY_FILE)) {
                    break;
                }
                if (entryName.equals(OS_EXTENSION_FILE_NAME)) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.FILE_NOT_EXIST, getUpdateState(), "Checking ota type.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new StopUpdateException(StopUpdateException.IO_ERROR, getUpdateState(), "Checking ota type.\n" + e.getMessage());
        }
        return false;
    }

    /**
     * Without preferences the tag cannot be stored. This is only logged, so a missing
     * setPreferences call does not stop an update.
     */
    private synchronized void addUpdateRunningTag(String tagName) {
        if (mPreferences != null) {
            mPreferences.setUpdateRunningTag(tagName);
        } else {
            Log.e(TAG, "Cannot set preference for updating tag");
        }
    }


    /**
     * Same pattern as the tag helpers: the path is stored only when preferences are set.
     */
    private synchronized void addUpdateApkPath(String target) {
        if (mPreferences != null) {
            mPreferences.setUpdateApkPath(target);
        } else {
            Log.e(TAG, "Cannot add apk path to preference");
        }
    }


    private synchronized void removeUpdateRunningTag() {
        if (mPreferences != null) {
            mPreferences.removeUpdateRunningTag();
        } else {
            Log.e(TAG, "Cannot remove update running tag");
        }
    }

    /**
     * Only logs whether a previous run left its tag; nothing is restored.
     */
    private synchronized void checkAndRestoreUpdateInfo() {
        if (mPreferences != null) {
            if (mPreferences.isUpdateRunning()) {
                Log.w(TAG, "Update is running before. Restore it!!");
            }
        } else {
            Log.e(TAG, "Cannot restore update running status");
        }
    }

    /**
     * True from unpacking a combined package with an OEM config until completion, deleteOemConfig
     * or initializeUpdateState.
     */
    public synchronized boolean isNeedOemConfig() {
        return mOemConfigFile != null;
    }

    public synchronized HashMap<String, String> getOemConfigs() {
        return mOemConfigUtils.getConfigs();
    }

    /**
     * Deletes the extracted OEM config file and clears the loaded values.
     */
    public synchronized void deleteOemConfig() {
        if (mOemConfigFile != null) {
            mOemConfigFile.delete();
            mOemConfigFile = null;
            mOemConfigUtils.clearConfigs();
        }
    }

    public synchronized boolean isAutoReboot() {
        return mAutoReboot.get();
    }

    public synchronized void setAutoReboot(Boolean is) {
        mAutoReboot.set(is);
    }

    /**
     * Progress, state and completion events of an update; every call arrives on the main looper.
     */
    public interface SystemUpdateListener {
        void onStateChanged(int state);

        void onRemainingTimeUpdate(long timeRemaining);

        void onProgress(int progress);

        void onCompleted(int result, String msg);
    }

    /**
     * Receives the result of checkOtaUpdateAvailable as one of the UPDATE_CHECK codes or
     * UPDATER_BUSY. info is non-null only for UPDATE_CHECK_AVAILABLE.
     */
    public interface CheckUpdateListener {
        void onCompleted(int result, String msg, SystemUpdateInfo info);
    }

    /**
     * A checked Throwable used inside the check to jump to the UPDATE_SERVER_ERROR report.
     */
    public static class UpdateServerInfoInvalid extends Throwable {
        UpdateServerInfoInvalid() {
            super("Something went wrong on update server!");
        }
    }

    /**
     * Cancellation is a StopUpdateException, so catch blocks for it must come before those for the
     * general type.
     */
    public static class CancellationException extends StopUpdateException {
        CancellationException(int state) {
            super(StopUpdateException.USER_CANCELED, state, "Update canceled.");
        }
    }

    /**
     * Thrown when a start request finds a state other than the ones it accepts.
     */
    public static class UpdateAlreadyRunning extends StopUpdateException {
        UpdateAlreadyRunning(int state) {
            super(StopUpdateException.UPDATER_RUNNING, state, "Update is running.");
        }
    }

    /**
     * Raised when Build.DISPLAY lacks the field layout the parsers expect.
     */
    public static class SystemBuildFormatException extends StopUpdateException {
        SystemBuildFormatException(String exception, int state) {
            super(StopUpdateException.SYSTEM_BUILD_NUMBER_INVALID, state, exception);
        }
    }

    /**
     * Carries the path whose file system lacked space.
     */
    public static class NotEnoughSpaceException extends StopUpdateException {
        NotEnoughSpaceException(String path, int state) {
            super(StopUpdateException.STORAGE_NOT_ENOUGH, state, String.format("Space is not enough in %s.", path));
        }
    }

    /**
     * Base type of the update failures. The message joins the status text, last state and detail,
     * for example "<status>\nLast State: 5\nDetail: Copying file.". It extends Throwable, so every
     * method that can raise it must declare it.
     */
    public static class StopUpdateException extends Throwable {
        static final int FILE_NOT_EXIST = 1;
        static final int CANNOT_ACCESS_STORAGE = 2;
        static final int STORAGE_NOT_ENOUGH = 3;
        static final int UNPACK_ZIP_FAIL = 4;
        static final int VERIFY_PACKAGE_FAIL = 5;
        static final int INVALID_META_DATA = 6;
        static final int IO_ERROR = 7;
        static final int INVALID_OTA_FILE = 8;
        static final int CHECK_OTA_DATE_FAIL = 9;
        static final int CHECK_OTA_TYPE_FAIL = 10;
        static final int INCOMPATIBLE_OTA_FILE = 11;
        static final int GET_SYSTEM_BUILD_INFO_FAIL = 12;
        static final int UPDATER_RUNNING = 14;
        static final int SYSTEM_BUILD_NUMBER_INVALID = 15;
        static final int USER_CANCELED = 16;
        static final int INVALID_MIN_VER = 17;
        static final int PAYLOAD_NOT_FOUND = 18;
        static final int PREPARE_FAIL = 19;
        private final static String PREFIX = "StopUpdateException: ";
        String errMsg = "";
        int err;

        /**
         * err keeps the numeric code and errMsg the detail, for callers that need them separately.
         */
        StopUpdateException(int err, int state, String errMsg) {
            super(getErrorStatus(err) + "\nLast State: " + state + "\nDetail: " + errMsg);
            this.err = err;
            this.errMsg = errMsg;
        }

        /**
         * Maps codes to localized texts. Codes without a case, such as INVALID_MIN_VER,
         * PAYLOAD_NOT_FOUND and PREPARE_FAIL, become "Error code:17", "Error code:18" and "Error
         * code:19".
         */
        private static String getErrorStatus(int err) {
            String errStr = "";
            switch (err) {
                case FILE_NOT_EXIST:
                    errStr = SystemUpdateApplication.getAppString(R.string.file_not_exist);
                    break;
                case CANNOT_ACCESS_STORAGE:
                    errStr = SystemUpdateApplication.getAppString(R.string.cannot_access_storage);
                    break;
                case STORAGE_NOT_ENOUGH:
                    errStr = SystemUpdateApplication.getAppString(R.string.not_enough_free_space);
                    break;
                case UNPACK_ZIP_FAIL:
                    errStr = SystemUpdateApplication.getAppString(R.string.unpack_zip_fail);
                    break;
                case VERIFY_PACKAGE_FAIL:
                    errStr = SystemUpdateApplication.getAppString(R.string.verify_ota_fail);
                    break;
                case INVALID_META_DATA:
                    errStr = SystemUpdateApplication.getAppString(R.string.meta_data_error);
                    break;
                case IO_ERROR:
                    errStr = SystemUpdateApplication.getAppString(R.string.io_error);
                    break;
                case INVALID_OTA_FILE:
                    errStr = SystemUpdateApplication.getAppString(R.string.invalid_ota_file);
                    break;
                case CHECK_OTA_DATE_FAIL:
                    errStr = SystemUpdateApplication.getAppString(R.string.ota_build_date_check_fail);
                    break;
                case CHECK_OTA_TYPE_FAIL:
                    errStr = SystemUpdateApplication.getAppString(R.string.ota_build_type_not_match);
                    break;
                case INCOMPATIBLE_OTA_FILE:
                    errStr = SystemUpdateApplication.getAppString(R.string.check_compatible_fail);
                    break;
                case GET_SYSTEM_BUILD_INFO_FAIL:
                    errStr = SystemUpdateApplication.getAppString(R.string.get_system_info_fail);
                    break;
                case UPDATER_RUNNING:
                    errStr = SystemUpdateApplication.getAppString(R.string.update_running);
                    break;
                case SYSTEM_BUILD_NUMBER_INVALID:
                    errStr = "Something went wrong during getting system build information!";
                    break;
                case USER_CANCELED:
                    errStr = SystemUpdateApplication.getAppString(R.string.operation_canceled);
                    break;
                default:
                    errStr = "Error code:" + err;
            }
            return errStr;
        }
    }

    /**
     * Copies the extracted boot animation into its destination folder on a new thread, then moves
     * the updater to UPDATING_OEM_APP_MEDIA whatever happened, so the chain of steps continues.
     */
    public static class UpdateBootAnimationManager {
        private static final String TAG = "BootAnimationFileHelper";
        /**
         * With this false the archive is copied as it is, and unpackZip below is not called.
         */
        private static final boolean NEED_UNPACK = false;

        /**
         * Non-recursive chmod. chmod reads the int's decimal text as octal, so 755 is rwxr-xr-x;
         * the command output goes to standard out.
         */
        private static boolean changePermission(String targetPath, int permission) throws Exception {
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", String.valueOf(permission), targetPath});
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
         * Prints the command's standard output on success and its error stream otherwise.
         */
        private static void printResult(Process process, int result) throws IOException {
            if (process == null) {
                Log.e(TAG, "Null process. Nothing has to print");
                return;
            }

            if (result == 0) {
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                System.out.println("Command executed successfully:\n");
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } else {
                String errLine;
                BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                System.out.println("Here is the standard error of the command (if any):\n");
                System.out.println("Result:" + result);
                while ((errLine = errReader.readLine()) != null) {
                    System.out.println(errLine);
                }
            }
        }

        /**
         * Skips copying a file onto itself and throws when the source is missing or unreadable.
         */
        private static void copy(File src, File dest) throws IOException {
            InputStream is = null;
            OutputStream os = null;
            if (src.getPath().equals(dest.getPath())) {
                Log.e(TAG, "Src file is same as dst file. Skip copying!");
            } else {
                if (!src.exists() || !src.canRead()) {
                    Log.e(TAG, "copy: file not found");
                    throw new IOException("copy: file not found");
                }
                try {
                    is = new FileInputStream(src);
                    os = new FileOutputStream(dest);

                    byte[] readByte = new byte[1024];
                    int count;
                    while ((count = is.read(readByte)) > 0) {
                        os.write(readByte, 0, count);
                    }
                    // os is set to null after closing so the finally block does not close it
                    // again.
                    os.close();
                    os.flush();
                    os = null;
                } finally {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                }
            }
        }

        /**
         * Flattening extraction like the outer unpackZip, but without a space check or cancel;
         * returns null on any I/O failure.
         */
        private File[] unpackZip(String sourcePath, String targetPath) {
            File targetDir;
            FileInputStream fis;
            ZipInputStream zis;
            ZipEntry ze;
            FileOutputStream fos;
            byte[] buffer = new byte[8192];
            int read;
            long size;
            long readSize = 0;
            File zipFile;
            List<File> extractFiles = new ArrayList<>();
            try {
                zipFile = new File(sourcePath);
                targetDir = new File(targetPath);
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    Log.e(TAG, "Cannot create temp folder. dir:" + targetDir.getPath());
                    return null;
                }
                Log.d(TAG, "free space:" + targetDir.getFreeSpace());
                size = zipFile.length();
                fis = new FileInputStream(sourcePath);
                zis = new ZipInputStream(new BufferedInputStream(fis));

                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        continue;
                    }
                    String path = ze.getName();
                    String fileName = path.substring(path.lastIndexOf("/") + 1);

                    path = targetDir.getAbsoluteFile() + "/" + fileName;

                    fos = new FileOutputStream(path);

                    while ((read = zis.read(buffer)) != -1) {
                        readSize += read;
                        fos.write(buffer, 0, read);
                        // The percent is computed but not used, so this helper reports no
                        // progress.
                        Math.round(100L * readSize / size);
                    }
                    fos.close();
                    zis.closeEntry();
                    File extractFile = new File(path);
                    if (extractFile.exists()) {
                        extractFiles.add(extractFile);
                    }
                }

                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return extractFiles.toArray(new File[0]);
        }

        /**
         * Creates the folder and makes it 755, logs the destination listing, copies the animation
         * and makes the copy 777, then deletes the source file in the finally block. A failure is
         * only printed, and the state still moves on.
         */
        public void copyFile() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File bootAnimationFile = null;
                    try {
                        File parentsFile = new File(BootAnimationFileHelper.FILE_DST);
                        if (!parentsFile.exists() && !parentsFile.mkdirs()) {
                            Log.e(TAG, "Cannot create temp folder. dir:" + parentsFile.getPath());
                            // If the destination folder cannot be created, the boot animation step
                            // is skipped but the chain still advances.
                            mSystemOtaUpdateManager.setUpdaterStateSilent(UpdaterState.UPDATING_OEM_APP_MEDIA);
                            return;
                        }
                        changePermission(parentsFile.getAbsolutePath(), 755);


                        bootAnimationFile = mSystemOtaUpdateManager.mBootAnimationFile;
                        if (NEED_UNPACK) {
                            bootAnimationFile = unpackZip(bootAnimationFile.getPath(), parentsFile.getPath())[0];
                        }
                        File destinationFile = new File(BootAnimationFileHelper.FILE_DST);
                        Log.d(TAG, "Show before coping file list. File size:" + destinationFile.listFiles().length);
                        for (File file : destinationFile.listFiles()) {
                            Log.d(TAG, "File:" + file.getAbsolutePath());
                        }
                        File copiedFile = new File(destinationFile, bootAnimationFile.getName());
                        copy(bootAnimationFile, copiedFile);
                        changePermission(copiedFile.getAbsolutePath(), 777);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bootAnimationFile != null) {
                            bootAnimationFile.delete();
                        }
                    }
                    mSystemOtaUpdateManager.setUpdaterStateSilent(UpdaterState.UPDATING_OEM_APP_MEDIA);
                }
            }).start();
        }

        public interface UpdateBootAnimationListener {
            void onProgress(int progress, int total);

            void onUpdateAppFinished();
        }
    }

    /**
     * Applies the app part of a combined package. It uninstalls configured packages, replaces the
     * APKs of installed packages with those from the extension folder, and tracks the work in two
     * waiting sets. The worker thread and incoming broadcasts both drain those sets. When both are
     * empty, or a 60-second timeout fires, the run ends with REBOOT_REQUIRED and a completion
     * report.
     */
    public static class UpdateAllAppManager extends BroadcastReceiver {
        public static final String UPDATE_FINISH_ACTION = "UPDATE_FINISH";
        public static final String LIST_OEM_APPS_ACTION = "APP_LIST";
        public static final String UNINSTALL_FINISH_ACTION = "UNINSTALL_FINISH";
        /**
         * 60,000 ms allowed between broadcasts before the remaining work is reported as failed.
         */
        private static final int TIMEOUT = 60 * 1000;
        /**
         * Static, so onReceive and the timeout are serialised even across receiver instances.
         */
        private static final Object mLock = new Object();
        private SystemOtaUpdateManager mSystemOtaUpdateManager;
        /**
         * Held while installing and while finishing, so a finish cannot run in the middle of the
         * install loop.
         */
        private final Object mInstallingLock = new Object();
        private Thread mThread;
        // Filled by the update thread and emptied by broadcasts on the main thread.
        private Set<String> mWaitingUninstallApps = Collections.synchronizedSet(new HashSet<>());
        /**
         * Package names whose replacement has not been confirmed yet; removed by the worker or by
         * an UPDATE_FINISH broadcast.
         */
        private Set<String> mWaitingUpdateApps = Collections.synchronizedSet(new HashSet<>());
        /**
         * Package names currently installed; only packages in this set get their APK replaced.
         */
        private Set<String> mOemInstalledAppList = Collections.synchronizedSet(new HashSet<>());
        /**
         * Number of tasks counted up front. Progress is this total minus what is still waiting, so
         * with 5 tasks and one uninstall and one update pending the listener sees 3 of 5.
         */
        private int mTotalUpdateApp = 0;
        /**
         * Created without a looper argument, so it posts to the looper of the thread that
         * constructed the manager.
         */
        private Handler mTimeoutHandler = new Handler();
        private boolean mHasSelfUpdate = false;
        private boolean mRunning = false;
        private UpdateAppListener mUpdateAppListener;
        /**
         * Makes handleCompleted act once per instance, since the worker, broadcasts and the
         * timeout can all reach it.
         */
        private boolean mCompleted = false;
        /**
         * Set by the worker when it fails; a non-null value makes handleCompleted report ERROR
         * with this text.
         */
        private String mFailureMessage = null;
        /**
         * Set when the installed-list request is sent, and cleared when a reply with names
         * arrives.
         */
        private boolean mWaitingInstalledList = false;

        /**
         * Binds to the shared updater, whose extension fields this manager reads.
         */
        public UpdateAllAppManager() {
            mSystemOtaUpdateManager = SystemOtaUpdateManager.getInstance();
        }

        private static boolean changePermissionRecursive(String targetPath, int permission) throws Exception {
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", String.valueOf(permission), "-R", targetPath});
            if (process != null) {
                int result = process.waitFor();
                process.destroy();
                return result == 0;
            } else {
                Log.e(TAG, "changePermission: Cannot create process");
                return false;
            }
        }

        /**
         * Unlike the boot animation copy, a missing source returns silently instead of throwing.
         */
        private static void copy(File src, File dest) throws IOException {
            InputStream is = null;
            OutputStream os = null;
            if (src.getPath().equals(dest.getPath())) {
                Log.e(TAG, "Src file is same as dst file. Skip copying!");
            } else {
                if (!src.exists() || !src.canRead()) {
                    Log.e(TAG, "copy: file not found");
                    return;
                }
                try {
                    is = new FileInputStream(src);
                    os = new FileOutputStream(dest);

                    byte[] readByte = new byte[1024];
                    int count;
                    while ((count = is.read(readByte)) > 0) {
                        os.write(readByte, 0, count);
                    }
                } finally {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                }
            }
        }

        public void setListener(UpdateAppListener listener) {
            this.mUpdateAppListener = listener;
        }

        /**
         * Finished means both waiting sets are empty, which is also true before any work has been
         * counted.
         */
        public boolean isAppUpdateFinish() {
            return mWaitingUpdateApps.size() == 0 && mWaitingUninstallApps.size() == 0;
        }

        /**
         * Asks a fixed package for its list of OEM apps. The reply arrives as LIST_OEM_APPS_ACTION
         * and replaces mOemInstalledAppList.
         */
        private void fetchInstalledList(Context context) {
            Intent intentCheckList = new Intent();
            intentCheckList.setPackage("com.drametix.appupdatecenter");
            intentCheckList.setAction("com.drametix.appupdatecenter.LIST_OEM_APPS");
            context.sendBroadcast(intentCheckList);
            mWaitingInstalledList = true;
        }

        /**
         * Ignored while a run is active. A leftover worker is interrupted and joined before a new
         * one starts.
         */
        public void updateAppsFromApk(Context context) {
            if (mRunning) {
                return;
            }
            final OemAppUtils util = new OemAppUtils(context);
            Log.d(TAG, "updateAppsFromApk");
            final PackageManager pm = context.getPackageManager();
            if (mThread != null && mThread.isAlive()) {
                mThread.interrupt();
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File updateAppFolder;
                        // Without the app config the run fails at once, and the failure is
                        // reported through handleCompleted.
                        AppConfigFileHelper.Config config = mSystemOtaUpdateManager.mAppConfig;

                        if (config == null) {
                            throw new IOException("Config file not found");
                        }

                        // A null app list leaves a single empty name, which never matches a real
                        // package.
                        Set<PackageInfo> packageInfo = util.listApps();
                        String[] packageNames = {""};
                        if (packageInfo != null) {
                            packageNames = new String[packageInfo.size()];
                            int i = 0;
                            for (PackageInfo info : packageInfo) {
                                packageNames[i++] = info.packageName;
                            }
                        }

                        mOemInstalledAppList.addAll(Arrays.asList(packageNames));

                        Set<String> uninstallPackages = config.getUninstallPackages();


                        // All tasks are counted before any work starts, so the total is fixed when
                        // progress is first reported. Only packages present as system APKs count.
                        for (String packageName : uninstallPackages) {
                            if (util.findSystemApkByPackageName(packageName) == null) {
                                continue;
                            }
                            mTotalUpdateApp++;
                            mWaitingUninstallApps.add(packageName);
                        }

                        // An APK counts only when its package is installed and its file name is
                        // listed for install in the config.
                        Set<String> installFiles = config.getInstallFiles();
                        if (mSystemOtaUpdateManager.mUpdateApps != null) {
                            for (File file : mSystemOtaUpdateManager.mUpdateApps) {
                                PackageInfo updateApk = pm.getPackageArchiveInfo(file.getPath(), 0);
                                if (updateApk != null) {
                                    if (mOemInstalledAppList.contains(updateApk.packageName) &&
                                            installFiles.contains(file.getName())) {
                                        mTotalUpdateApp++;
                                        mWaitingUpdateApps.add(updateApk.packageName);
                                    }
                                }
                            }
                        }

                        // Uninstalls are done here through forceDeleteAppFile and marked done
                        // right away, without waiting for a broadcast.
                        for (String packageName : uninstallPackages) {
                            if (util.findSystemApkByPackageName(packageName) == null) {
                                continue;
                            }
                            mRunning = true;
                            util.forceDeleteAppFile(packageName);
                            mWaitingUninstallApps.remove(packageName);
                            if (mUpdateAppListener != null) {
                                mUpdateAppListener.onProgress(mTotalUpdateApp - (mWaitingUninstallApps.size() + mWaitingUpdateApps.size()), mTotalUpdateApp);
                            }

                        }

                        if (installFiles.size() > 0 && mSystemOtaUpdateManager.mUpdateApps != null &&
                                mSystemOtaUpdateManager.mUpdateApps.length > 0) {
                            // For an installed package, the old APK folder or file under the OEM
                            // app area is removed before the new copy is placed; an old APK
                            // anywhere else aborts the run.
                            synchronized (mInstallingLock) {
                                for (File file : mSystemOtaUpdateManager.mUpdateApps) {
                                    PackageInfo updateApk = pm.getPackageArchiveInfo(file.getPath(), 0);
                                    if (updateApk != null) {
                                        if (mOemInstalledAppList.contains(updateApk.packageName) &&
                                                installFiles.contains(file.getName())) {
                                            mRunning = true;
                                            File systemApkFile =
                                                    util.findSystemApkByPackageName(updateApk.packageName);

                                            if (systemApkFile != null) {
                                                File targetFolder = systemApkFile.getParentFile();
                                                if (targetFolder != null &&
                                                        targetFolder.isDirectory() &&
                                                        util.isUnderOemApp(targetFolder)) {
                                                    Log.d(TAG, "Remove app data located in " + targetFolder.getAbsolutePath());
                                                    if (util.deleteFolderContents(targetFolder.getAbsolutePath())) {
                                                        if (!targetFolder.delete()) {
                                                            throw new Exception("Cannot remove folder!");
                                                        }
                                                    } else {
                                                        throw new Exception("Cannot remove folder!");
                                                    }
                                                } else if (util.isUnderOemApp(systemApkFile)) {
                                                    Log.d(TAG, "Remove apk located in /oem_app/app/");
                                                    if (!systemApkFile.delete()) {
                                                        throw new Exception("Cannot remove apk file! File:" + systemApkFile.getAbsolutePath());
                                                    }
                                                } else {
                                                    throw new Exception("The apk file is located in invalid location. File:" + systemApkFile.getAbsolutePath());
                                                }

                                            }

                                            // The destination is named after the APK's parent
                                            // folder: ".../Foo/Bar.apk" is copied to
                                            // "/oem_app/app/Foo/Foo.apk", and the folder is made
                                            // 755 recursively.
                                            File osExtensionFolder = file.getParentFile();
                                            if (osExtensionFolder != null &&
                                                    osExtensionFolder.isDirectory() &&
                                                    util.isUnderOsExtensionFolder(osExtensionFolder)) {
                                                updateAppFolder = new File("/oem_app/app", osExtensionFolder.getName());
                                                updateAppFolder.mkdirs();

                                                File destApkFile = new File(updateAppFolder, osExtensionFolder.getName() + ".apk");
                                                try {
                                                    org.apache.commons.io.FileUtils.copyFile(file, destApkFile);
                                                    changePermissionRecursive(updateAppFolder.getAbsolutePath(), 755);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    throw e;
                                                }
                                            }

                                            // Packages that need it are unhidden after their APK
                                            // is replaced.
                                            if (util.isPackageUnhiddenRequired(updateApk.packageName)) {
                                                util.unhideApp(updateApk.packageName);
                                            }

                                            mWaitingUpdateApps.remove(updateApk.packageName);
                                            if (mUpdateAppListener != null) {
                                                mUpdateAppListener.onProgress(mTotalUpdateApp - (mWaitingUninstallApps.size() + mWaitingUpdateApps.size()), mTotalUpdateApp);
                                            }
                                        } else {
                                            // A listed APK whose package is not installed is
                                            // copied in as a new app but was not counted, so it
                                            // does not affect progress.
                                            if (installFiles.contains(file.getName())) {
                                                File osExtensionFolder = file.getParentFile();
                                                if (osExtensionFolder != null &&
                                                        osExtensionFolder.isDirectory() &&
                                                        util.isUnderOsExtensionFolder(osExtensionFolder)) {

                                                    updateAppFolder = new File("/oem_app/app", osExtensionFolder.getName());
                                                    updateAppFolder.mkdirs();

                                                    File destApkFile = new File(updateAppFolder, osExtensionFolder.getName() + ".apk");
                                                    try {
                                                        org.apache.commons.io.FileUtils.copyFile(file, destApkFile);
                                                        changePermissionRecursive(updateAppFolder.getAbsolutePath(), 755);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        throw e;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // When all work finished synchronously, the run completes here. The check
                        // below then calls handleCompleted again, which mCompleted turns into a
                        // no-op.
                        if (isAppUpdateFinish()) {
                            synchronized (mInstallingLock) {
                                mTotalUpdateApp = 0;
                                mRunning = false;
                                mUpdateAppListener.onUpdateAppFinished();
                                handleCompleted();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including the missing config, is kept as text so
                        // handleCompleted reports it as ERROR.
                        e.printStackTrace();
                        mFailureMessage = String.valueOf(e.getMessage());
                    }

                    // With nothing left running, or after a failure, the run ends now; otherwise a
                    // timeout is armed to wait for finish broadcasts.
                    if (!mRunning || mFailureMessage != null) {
                        mRunning = false;
                        handleCompleted();
                    } else {
                        mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
                    }
                }
            });
            mThread.start();
        }

        /**
         * Handles the OEM app list reply and the finish reports, under the static lock so
         * broadcasts and the timeout do not interleave.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mLock) {
                if (intent != null && intent.getAction() != null) {

                    switch (intent.getAction()) {
                        // The list is emptied first, so a reply without names leaves it empty and
                        // the waiting flag set.
                        case LIST_OEM_APPS_ACTION:
                            mOemInstalledAppList.clear();
                            String[] packageNames = intent.getStringArrayExtra("EXTRA_PACKAGE_NAME");
                            if (packageNames != null) {
                                Log.d(TAG, "Update app list size:" + packageNames.length);
                                mOemInstalledAppList.addAll(Arrays.asList(packageNames));
                                mWaitingInstalledList = false;
                            }
                            return;
                        case UNINSTALL_FINISH_ACTION: {
                            // Each finish report cancels the pending timeout, which is armed again
                            // below when work remains.
                            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                            if (mWaitingUninstallApps == null || mWaitingUninstallApps.size() == 0) {
                                return;
                            }
                            int status = intent.getIntExtra("EXTRA_STATUS", -1);
                            String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
                            Log.d(TAG, "Uninstall finish! package:" + packageName + " result:" + status);
                            mWaitingUninstallApps.remove(packageName);
                            break;
                        }
                        case UPDATE_FINISH_ACTION: {
                            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                            if (mWaitingUpdateApps == null) {
                                return;
                            }
                            int status = intent.getIntExtra("EXTRA_STATUS", -1);
                            String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
                            Log.d(TAG, "Update finish! package:" + packageName + " result:" + status);
                            mWaitingUpdateApps.remove(packageName);
                            break;
                        }
                    }

                    // After a finish report the listener gets updated progress, and the run either
                    // completes or waits up to another 60 seconds.
                    switch (intent.getAction()) {
                        case UNINSTALL_FINISH_ACTION:
                        case UPDATE_FINISH_ACTION:
                            if (mUpdateAppListener != null) {
                                mUpdateAppListener.onProgress(mTotalUpdateApp - (mWaitingUninstallApps.size() + mWaitingUpdateApps.size()), mTotalUpdateApp);
                            }

                            if (isAppUpdateFinish()) {
                                synchronized (mInstallingLock) {
                                    mTotalUpdateApp = 0;
                                    mRunning = false;
                                    mUpdateAppListener.onUpdateAppFinished();
                                    handleCompleted();
                                }
                            } else {
                                Log.d(TAG, "restart app update timeout timer");
                                mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
                            }
                            break;
                    }
                }
            }
        }

        /**
         * Waits 5 s before cleanup when the flag is set.
         */
        private void delayIfSelfUpdateRunning() {
            if (mHasSelfUpdate) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs once: cancels the timeout, removes the APKs, package, compatibility file and
         * extension folder, moves to REBOOT_REQUIRED, and reports SUCCESS or ERROR with the
         * worker's failure text.
         */
        private synchronized void handleCompleted() {
            if (!mCompleted) {
                mCompleted = true;
                mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                delayIfSelfUpdateRunning();
                Log.d(TAG, "Remove installed apk files.");
                mSystemOtaUpdateManager.deleteUnpackApkFiles();
                mSystemOtaUpdateManager.deleteDownloadOtaFile();
                mSystemOtaUpdateManager.deleteUnpackFiles();
                mSystemOtaUpdateManager.deleteOsExtensionFolder();
                mSystemOtaUpdateManager.setUpdaterStateSilent(UpdaterState.REBOOT_REQUIRED);
                // A failed app update thread is reported with its reason, as the timeout is.
                mSystemOtaUpdateManager.handleComplete(mFailureMessage == null ? UpdateCompleteCodes.SUCCESS : UpdateCompleteCodes.ERROR, mFailureMessage == null ? null
                        : SystemUpdateApplication.getAppString(R.string.app_not_update, mFailureMessage));
            }
        }

        /**
         * Fires when no finish report came in time. It lists the packages still waiting, for
         * example "Cannot update:a, b, \nCannot uninstall:c, ", reports ERROR and still moves to
         * REBOOT_REQUIRED.
         */
        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    mRunning = false;

                    Log.e(TAG, "Update app timeout!!");
                    StringBuilder errorMessage = new StringBuilder();

                    // Cleanup and the finish callback run only when a listener is set; the waiting
                    // updates are then cleared so later broadcasts find nothing.
                    if (!isAppUpdateFinish()) {
                        if (mUpdateAppListener != null) {
                            mTotalUpdateApp = 0;
                            mSystemOtaUpdateManager.deleteUnpackApkFiles();
                            mSystemOtaUpdateManager.deleteDownloadOtaFile();
                            mSystemOtaUpdateManager.deleteUnpackFiles();
                            mSystemOtaUpdateManager.deleteOsExtensionFolder();
                            mUpdateAppListener.onUpdateAppFinished();
                            if (mWaitingUpdateApps.size() > 0) {
                                errorMessage.append("Cannot update:");
                            }
                            for (String packageName : mWaitingUpdateApps) {
                                errorMessage.append(packageName).append(", ");
                            }
                            mWaitingUpdateApps.clear();
                        }
                    }

                    if (mWaitingUninstallApps.size() > 0) {
                        errorMessage.append("\nCannot uninstall:");
                        for (String packageName : mWaitingUninstallApps) {
                            errorMessage.append(packageName).append(", ");
                        }
                        mWaitingUninstallApps.clear();
                    }

                    synchronized (mInstallingLock) {
                        mSystemOtaUpdateManager.setUpdaterStateSilent(UpdaterState.REBOOT_REQUIRED);
                        mSystemOtaUpdateManager.handleComplete(UpdateCompleteCodes.ERROR, SystemUpdateApplication.getAppString(R.string.app_not_update, errorMessage.toString()));
                    }
                }
            }
        };

        public interface UpdateAppListener {
            void onProgress(int progress, int total);

            void onUpdateAppFinished();
        }

    }

    /**
     * Copies the extracted OEM media folder into its destination on a new thread and makes each
     * copied file and folder 777. It then deletes the source folder and moves the updater to
     * UPDATING_APP whatever happened.
     */
    public static class UpdateOemAppMediaFolderManager {
        private static final String TAG = "OemAppMediaFolderManager";

        /**
         * Recursive: folders are created and made 777 before their children are copied. Each
         * failure is logged, and the copy goes on with the next item.
         */
        private static void copy(File src, File dest) {
            if (src.isDirectory()) {
                if (!dest.exists()) {
                    dest.mkdir();
                }
                try {
                    changePermission(dest.getAbsolutePath(), 777);
                } catch (Exception e) {
                    Log.e(TAG, "changePermission() error = " + e.getMessage());
                }
                for (File file : src.listFiles()) {
                    copy(file, new File(dest, file.getName()));
                }
            } else {
                try {
                    org.apache.commons.io.FileUtils.copyFile(src, dest);
                    changePermission(dest.getAbsolutePath(), 777);
                } catch (IOException e) {
                    Log.d(TAG, "FileUtils.copyFile() error = " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "changePermission() error = " + e.getMessage());
                }
            }
        }

        private static boolean changePermission(String targetPath, int permission) throws Exception {
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", String.valueOf(permission), targetPath});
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

        private static void printResult(Process process, int result) throws IOException {
            if (process == null) {
                Log.e(TAG, "Null process. Nothing has to print");
                return;
            }

            if (result == 0) {
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                System.out.println("Command executed successfully:\n");
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } else {
                String errLine;
                BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                System.out.println("Here is the standard error of the command (if any):\n");
                System.out.println("Result:" + result);
                while ((errLine = errReader.readLine()) != null) {
                    System.out.println(errLine);
                }
            }
        }

        /**
         * If the destination cannot be created, the media step is skipped but the state still
         * advances to UPDATING_APP.
         */
        public void copyFile() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File parentFolder = null;
                    try {
                        File oemAppMediaDestinationFolder = new File(OemAppMediaFolderHelper.FILE_DST);
                        if (!oemAppMediaDestinationFolder.exists() && !oemAppMediaDestinationFolder.mkdirs()) {
                            Log.e(TAG, "Cannot create temp folder. dir:" + oemAppMediaDestinationFolder.getPath());
                            mSystemOtaUpdateManager.setUpdaterStateSilent(UpdaterState.UPDATING_APP);
                            return;
                        }
                        parentFolder = mSystemOtaUpdateManager.mOemAppMediaFolder;
                        File destinationList = new File(OemAppMediaFolderHelper.FILE_DST);
                        if (!oemAppMediaDestinationFolder.exists()) {
                            oemAppMediaDestinationFolder.mkdir();
                        }
                        changePermission(oemAppMediaDestinationFolder.getAbsolutePath(), 777);

                        for (File file : parentFolder.listFiles()) {
                            File destinationFile = new File(destinationList, file.getName());
                            copy(file, destinationFile);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "copyFile() error = " + e.getMessage());
                    } finally {
                        // The source folder is deleted whether or not the copy worked.
                        if (parentFolder != null) {
                            FileUtils.deleteContentsAndDir(parentFolder);
                        }
                    }
                    mSystemOtaUpdateManager.setUpdaterStateSilent(UpdaterState.UPDATING_APP);
                }
            }).start();
        }
    }
}
