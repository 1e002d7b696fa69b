package com.drametix.genericupdate.a12_to_a14.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.drametix.genericupdate.a12_to_a14.UpdaterState;
import com.drametix.genericupdate.a12_to_a14.service.SystemUpdateService;

import java.util.HashMap;

/**
 * Class for client to use for ota updating.
 */
public class SystemOtaUpdateHelper {

    private static final String TAG = "SystemOtaUpdateHelper";

    private static final Object mLock = new Object();

    private SystemOtaUpdateManager mSystemOtaUpdateManager;

    private SystemUpdateService mService;
    private boolean mBound = false;

    private static Intent mServiceIntent;

    private SystemOtaUpdateManager.SystemUpdateListener mCallback;

    private HandleResultReceiver mResultReceiver;

    private Messenger mCallbackMessenger;



    /**
     * Wires service messages to the registered listener. The receiver is created before the
     * Messenger because the Messenger wraps it; message codes 1 to 4 map to state, remaining time,
     * progress and completion, and other codes are dropped.
     */
    public SystemOtaUpdateHelper() {
        mResultReceiver = new HandleResultReceiver(SystemOtaUpdateHelper.class, new HandleResultReceiver.Callback() {
            @Override
            public void onResult(Message msg) {
                switch (msg.what) {
                    case SystemUpdateService.STATE_CHANGE:
                        handleStateChanged(msg.arg1);
                        break;
                    case SystemUpdateService.UPDATE_REMAINING_TIME:
                        // The service must send a boxed Long in obj for this code, or this cast
                        // throws.
                        handleRemainingTimeUpdate((Long) msg.obj);
                        break;
                    case SystemUpdateService.UPDATE_PROGRESS:
                        handleProgressChanged(msg.arg1);
                        break;
                    case SystemUpdateService.STATE_COMPLETE:
                        handleOnComplete(msg.arg1, (String) msg.obj);
                        break;
                }
            }
        });
        mSystemOtaUpdateManager = SystemOtaUpdateManager.getInstance();
        mCallbackMessenger = new Messenger(mResultReceiver);
    }

    /**
     * Start SystemUpdateService and continue previous installation.
     *
     * @throws ServiceConnectionFail                       Service is not bound.
     * @throws SystemOtaUpdateManager.StopUpdateException  Installation has been stopped.
     */
    public void continuePreviousUpdate(final Context context) throws ServiceConnectionFail, SystemOtaUpdateManager.StopUpdateException {
        // mBound is set only in onServiceConnected, so bind or bindAndConnectService must have
        // connected first; otherwise mService may be null.
        if (!mBound) {
            throw new ServiceConnectionFail("Cannot connect to service");
        }

        // The service is started as well as bound so it stays alive while installing after the
        // client unbinds.
        context.startForegroundService(new Intent(context, SystemUpdateService.class));
        mService.continuePreviousUpdate();
    }

    /**
     * Start SystemUpdateService and start installing from OTA.
     *
     * @throws ServiceConnectionFail                       Service is not bound.
     * @throws SystemOtaUpdateManager.StopUpdateException  Installation has been stopped.
     */
    public void startUpdateFromOta(final Context context) throws SystemOtaUpdateManager.StopUpdateException, ServiceConnectionFail {
        if (!mBound) {
            throw new ServiceConnectionFail("Cannot connect to service");
        }

        context.startForegroundService(new Intent(context, SystemUpdateService.class));
        mService.startInstallFromOta();
    }

    /**
     * Start SystemUpdateService and start installing OTA package from local.
     *
     * @param path          Local ota package path.
     * @param needOemConfig Whether to use the OEM config.
     * @throws SystemOtaUpdateManager.UpdateAlreadyRunning Installation already in running.
     */
    public void startUpdateFromLocal(final Context context, String path, boolean needOemConfig) throws ServiceConnectionFail, SystemOtaUpdateManager.UpdateAlreadyRunning {
        // Unlike the other two entry points, this one reports an already running update instead of
        // a stopped one.
        if (!mBound) {
            throw new ServiceConnectionFail("Cannot connect to service");
        }
        context.startForegroundService(new Intent(context, SystemUpdateService.class));
        mService.startInstallFromLocal(path, needOemConfig);

    }

    /**
     * Start SystemUpdateService to install the given OTA package as a MDM command.
     */
    public static void silentUpdateSystemAsMdm(Context context, String otaFilePath) {
        Intent intent = new Intent(context, SystemUpdateService.class);
        intent.setAction(SystemUpdateService.ACTION_START_AS_MDM);
        intent.putExtra(SystemUpdateService.EXTRA_INSTALL_PATH, otaFilePath);
        context.startForegroundService(intent);
    }

    /**
     * Always true.
     */
    public boolean isNeedOemConfig(){
        return true;
    }

    public void deleteOemConfig(){
        mSystemOtaUpdateManager.deleteOemConfig();
    }


    /**
     * Bind to SystemUpdateService
     */
    public void bind(Context context) {
        // The lock is static, so all helper instances serialize rebinds and share the single
        // static service intent.
        synchronized (mLock) {
            mServiceIntent = new Intent(context, SystemUpdateService.class);
            context.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Bind to SystemUpdateService and start SystemUpdateService
     */
    public void bindAndConnectService(Context context) {
        Log.d(TAG, "bindAndConnectService service");
        synchronized (mLock) {
            mServiceIntent = new Intent(context, SystemUpdateService.class);
            // Starting before binding keeps the service running after unbind, so an update is not
            // cut off when the client leaves.
            context.startForegroundService(mServiceIntent);
            context.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stop SystemUpdateService if Updater not running.
     */
    public void stopServiceIfIdle() {
        synchronized (mLock) {
            int state = mSystemOtaUpdateManager.getUpdateState();
            if ((state == UpdaterState.IDLE
                    || state == UpdaterState.ERROR
                    || state == UpdaterState.REBOOT_REQUIRED)
                    && mBound) {
                if (isAutoRebootRunning()) {
                    return;
                }
                mService.stopSelf();
                // Cleared so the stored intent does not outlive the stopped service.
                mServiceIntent = null;
            }
        }
    }

    /**
     * Unbind from SystemUpdateService.
     */
    public void unBind(Context context) {
        // Skipped when not bound, since unbinding a connection that was never bound throws. mBound
        // is not reset here; only onServiceDisconnected clears it.
        if (mBound) {
            context.unbindService(mConnection);
        }
    }

    /**
     * Get the ota package path.
     *
     * @return The ota path.
     */
    public String getPath() {
        return mSystemOtaUpdateManager.getPath();
    }

    public HashMap<String, String> getOemConfigs() {
        return mSystemOtaUpdateManager.getOemConfigs();
    }

    /**
     * Get the file size of ota package.
     *
     * @return The file size.
     */
    public int getOtaPackageSize() {
        return mSystemOtaUpdateManager.getOtaPackageSize();
    }

    /**
     * Get updater auto reboot setting.
     *
     * @return True if enabled; false if disabled.
     */
    public boolean isAutoReboot() {
        // When not bound this reports enabled, so callers see auto reboot as the default.
        if (mBound) {
            return mService.isAutoReboot();
        }
        return true;
    }

    /**
     * Set updater auto reboot value.
     *
     * @param autoReboot Auto reboot after install. True: enable; False: disable.
     */
    public void setAutoReboot(boolean autoReboot) {
        if (mBound) {
            mService.setAutoReboot(autoReboot);
        }
    }

    /**
     * Cancel updater auto reboot timer.
     */
    public void cancelAutoReboot() {
        if (mBound) {
            mService.cancelAutoReboot();
        }
    }

    /**
     * Check if auto reboot timer is running.
     *
     * @return True if timer is running; False if not.
     */
    public boolean isAutoRebootRunning() {
        if (mBound) {
            return mService.isAutoRebootRunning();
        }
        return false;
    }

    /**
     * States 0, 1 and 8 count as idle; any other state, including unknown ones, counts as running.
     */
    public synchronized boolean isRunning() {
        int state = mSystemOtaUpdateManager.getUpdateState();
        return state != UpdaterState.IDLE
                && state != UpdaterState.ERROR
                && state != UpdaterState.REBOOT_REQUIRED;
    }

    public synchronized String getLastErrorMsg() {
        return mSystemOtaUpdateManager.getLastErrorMsg();
    }

    /**
     * Get the current state of updater.
     *
     * @return {@link SystemOtaUpdateManager} ota status codes.
     */
    public synchronized int getUpdaterState() {
        return mSystemOtaUpdateManager.getUpdateState();
    }

    public void cancel() {
        if (mBound) {
            mService.cancelUpdate();
        }
    }


    public void checkOtaUpdate(Context context, SystemOtaUpdateManager.CheckUpdateListener checkUpdateCallback) {
        mSystemOtaUpdateManager.checkOtaUpdateAvailable(context, checkUpdateCallback);
    }

    public void suspendUpdate() {
        if (mBound) {
            mService.suspendUpdate();
        }
    }

    public void continueUpdate() {
        if (mBound) {
            mService.continueUpdate();
        }
    }

    public boolean isInMdmMode() {
        return mSystemOtaUpdateManager.isInMdmMode();
    }

    /**
     * Register callback to get updater status listener.
     *
     * @param callback The callback function.
     */
    public void registerCallback(SystemOtaUpdateManager.SystemUpdateListener callback) {
        mCallback = callback;
    }

    /**
     * Unregister callback.
     */
    public void unregisterCallback() {
        mCallback = null;
    }

    /**
     * The listener is read once into a local so a concurrent unregisterCallback cannot null it
     * between the check and the call.
     */
    private synchronized void handleStateChanged(int state) {
        SystemOtaUpdateManager.SystemUpdateListener callback = mCallback;
        if (callback != null) {
            callback.onStateChanged(state);
        }

    }

    private synchronized void handleRemainingTimeUpdate(long remainingTime) {
        SystemOtaUpdateManager.SystemUpdateListener callback = mCallback;
        if (callback != null) {
            callback.onRemainingTimeUpdate(remainingTime);
        }
    }

    private synchronized void handleProgressChanged(int progress) {
        SystemOtaUpdateManager.SystemUpdateListener callback = mCallback;
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    private synchronized void handleOnComplete(int completeCode, String payload) {
        SystemOtaUpdateManager.SystemUpdateListener callback = mCallback;
        if (callback != null) {
            callback.onCompleted(completeCode, payload);
        }
    }

    /**
     * Exception for when the Service is not connected when trying to perform an action on it
     */
    public static class ServiceConnectionFail extends Exception {
        ServiceConnectionFail(String message) {
            super(message);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            SystemUpdateService.LocalBinder binder = (SystemUpdateService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallback(mCallbackMessenger);

            // Pushes the current state at once so a listener that registered before connecting
            // does not wait for the next change.
            handleStateChanged(mSystemOtaUpdateManager.getUpdateState());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; mService keeps the old reference but is not used while
            // mBound is false.
            mBound = false;
        }
    };
}
