/*
 * Runs a system update as an Android service. Clients bind through LocalBinder or send start
 * intents, and each start path posts a notification, clears a leftover error state and hands the
 * work to the shared SystemOtaUpdateManager singleton. The manager reports back through
 * mSystemUpdateListener, which sends state, progress, remaining time and completion to the
 * Messenger set by setCallback and mirrors them in one notification. Some states start follow-up
 * steps: app installs through a registered receiver, and boot animation and OEM media copies. On
 * success, a seconds countdown on the main looper may end in PowerManager.reboot, and
 * cancelAutoReboot can stop the ordinary countdown.
 */
package com.drametix.genericupdate.a12_to_a14.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.drametix.genericupdate.a12_to_a14.Constant;
import com.drametix.genericupdate.a12_to_a14.R;
import com.drametix.genericupdate.a12_to_a14.SystemUpdateCenterPreferences;
import com.drametix.genericupdate.a12_to_a14.UpdateMainActivity;
import com.drametix.genericupdate.a12_to_a14.UpdaterState;
import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateManager;
import com.drametix.genericupdate.a12_to_a14.utils.UpdateCompleteCodes;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemUpdateService extends Service {

    /**
     * The constant ACTION_START_AS_MDM.
     */
    public final static String ACTION_START_AS_MDM = "action_start_as_mdm";
    /**
     * The constant EXTRA_INSTALL_PATH.
     */
    public final static String EXTRA_INSTALL_PATH = "extra_install_path";
    /**
     * The constant ACTION_RESTORE_UPDATE.
     */
    public final static String ACTION_RESTORE_UPDATE = "action_restore_update";
    /**
     * The constant ACTION_START_AUTO_REBOOT.
     */
    public final static String ACTION_START_AUTO_REBOOT = "action_start_auto_reboot";

    /**
     * The constant STATE_CHANGE.
     */
    public static final int STATE_CHANGE = 1;
    /**
     * The constant UPDATE_REMAINING_TIME.
     */
    public static final int UPDATE_REMAINING_TIME = 2;
    /**
     * The constant UPDATE_PROGRESS.
     */
    public static final int UPDATE_PROGRESS = 3;

    /**
     * Sent by complete with arg1 holding the reason code and obj the final text; the other codes
     * carry the state or percent in arg1, or the remaining time as a boxed long in obj.
     */
    public static final int STATE_COMPLETE = 4;

    private static final String TAG = "SystemUpdateService";
    /**
     * Every notification here, foreground or not, uses this id, so each notify replaces the
     * previous one instead of stacking.
     */
    private static final int MAIN_NOTIFY_ID = 99;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Seconds left in a reboot countdown, shared by mRebootRunnable and forceAutoReboot; it drops
     * by one per tick and is reset to Constant.DELAY_SEC_TO_REBOOT when the reboot is issued or
     * the countdown is cancelled.
     */
    private int mRebootTimer = Constant.DELAY_SEC_TO_REBOOT;

    /**
     * Builder of the most recent notification; each helper replaces it and updateProgress edits
     * whichever builder is current, so setProgressNotification must run before progress arrives.
     */
    private NotificationCompat.Builder mNotifyBuilder;
    private NotificationManager mNotificationManager;

    private Handler mRebootHandler;
    /**
     * Client Messenger; while it is null, events only reach the notification.
     */
    private Messenger mCallback;

    private SystemOtaUpdateManager mSystemOtaManager = SystemOtaUpdateManager.getInstance();
    private SystemOtaUpdateManager.UpdateAllAppManager mUpdateAllAppManager;
    private SystemOtaUpdateManager.UpdateBootAnimationManager mUpdateBootAnimationManager;
    private SystemOtaUpdateManager.UpdateOemAppMediaFolderManager mUpdateOemAppMediaFolderManager;
    /**
     * Set by startAutoReboot or the first tick of mRebootRunnable and cleared only by
     * cancelAutoReboot; forceAutoReboot never touches it.
     */
    private AtomicBoolean mAutoRebootRunning = new AtomicBoolean(false);

    private SystemUpdateCenterPreferences mPreferences;

    /**
     * Static lock that serialises all listener callbacks; it is separate from the instance monitor
     * used by the synchronized accessors.
     */
    final private static Object mStateListenerLock = new Object();

    private static IntentFilter sIntentFilter;

    static {
        // Broadcasts the app-update receiver listens for while installs run; it is registered in
        // onStateChanged and removed in onUpdateAppFinished.
        sIntentFilter = new IntentFilter();
        sIntentFilter.addAction(SystemOtaUpdateManager.UpdateAllAppManager.UNINSTALL_FINISH_ACTION);
        sIntentFilter.addAction(SystemOtaUpdateManager.UpdateAllAppManager.UPDATE_FINISH_ACTION);
        sIntentFilter.addAction(SystemOtaUpdateManager.UpdateAllAppManager.LIST_OEM_APPS_ACTION);
    }

    /**
     * One-second countdown tick for the optional auto reboot, run on mRebootHandler. Example: with
     * mRebootTimer at 3, ticks show 3, 2 and 1 a second apart, and the fourth tick, at 0, resets
     * the timer, clears the auto-reboot setting and reboots.
     */
    private final Runnable mRebootRunnable = new Runnable() {

        @Override
        public void run() {
            mAutoRebootRunning.set(true);
            if (mRebootTimer <= 0) {
                mRebootTimer = Constant.DELAY_SEC_TO_REBOOT;
                Log.d(TAG, "Go Reboot!");
                mSystemOtaManager.setAutoReboot(false);
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                pm.reboot("Ota update");
            } else {
                updateRebootProgress(mRebootTimer);
                mRebootTimer--;
                // Reposting itself keeps the countdown going; removeCallbacks in cancelAutoReboot
                // stops it by dropping this pending post.
                mRebootHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Countdown used in MDM mode, with the same tick logic as mRebootRunnable but posted on fresh
     * Handlers; removing mRebootRunnable in cancelAutoReboot does not reach it, and it leaves
     * mAutoRebootRunning and the auto-reboot setting unchanged.
     */
    private void forceAutoReboot() {
        new Handler(getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (mRebootTimer <= 0) {
                    mRebootTimer = Constant.DELAY_SEC_TO_REBOOT;
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    pm.reboot("Ota update");
                } else {
                    updateRebootProgress(mRebootTimer);
                    mRebootTimer--;
                    // This runs on the main thread, so the no-argument Handler is bound to the
                    // main looper too.
                    new Handler().postDelayed(this, 1000);
                }
            }
        });

        // NEW_TASK is required because a service has no activity task to start into.
        Intent mainIntent = new Intent(this, UpdateMainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    private void startAutoReboot() {
        // The flag is set before posting so isAutoRebootRunning answers true at once; the main
        // screen is then opened, tagged with ACTION_START_AUTO_REBOOT.
        mAutoRebootRunning.set(true);
        mRebootHandler.post(mRebootRunnable);
        Intent mainIntent = new Intent(this, UpdateMainActivity.class);
        mainIntent.setAction(ACTION_START_AUTO_REBOOT);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    /**
     * Cancel auto reboot.
     */
    public void cancelAutoReboot() {
        // Acts only while a countdown is flagged as running: it drops the pending tick, resets the
        // timer and swaps the countdown notification for a restart-to-apply message. If an update
        // is still running, stopForeground(false) leaves foreground but keeps the notification
        // visible.
        if (isAutoRebootRunning()) {
            mAutoRebootRunning.set(false);
            mRebootHandler.removeCallbacks(mRebootRunnable);
            mRebootTimer = Constant.DELAY_SEC_TO_REBOOT;
            mNotificationManager.notify(MAIN_NOTIFY_ID, createMessageNotification
                    (getString(R.string.restart_apply_update_msg)));
        }
        if (mSystemOtaManager.isUpdaterRunning()) {
            stopForeground(false);
        }
    }

    /**
     * Is auto reboot running boolean.
     *
     * @return the boolean
     */
    public synchronized boolean isAutoRebootRunning() {
        return mAutoRebootRunning.get();
    }

    /**
     * Is auto reboot boolean.
     *
     * @return the boolean
     */
    public synchronized boolean isAutoReboot() {
        return mSystemOtaManager.isAutoReboot();
    }

    /**
     * Sets auto reboot.
     *
     * @param value the value
     */
    public synchronized void setAutoReboot(Boolean value) {
        mSystemOtaManager.setAutoReboot(value);
    }


    private SystemOtaUpdateManager.SystemUpdateListener mSystemUpdateListener =
            new SystemOtaUpdateManager.SystemUpdateListener() {

                @Override
                public void onStateChanged(int state) {
                    // Forwards the state to the client first, then starts whatever follow-up step
                    // that state calls for.
                    synchronized (mStateListenerLock) {
                        stateChanged(state);
                        if (state == UpdaterState.UPDATING_APP) {
                            // The installs report progress and completion through this listener.
                            mUpdateAllAppManager.setListener(new SystemOtaUpdateManager.UpdateAllAppManager.UpdateAppListener() {
                                @Override
                                public void onProgress(int count, int all) {
                                    // Turns app counts into a percent and routes it through the
                                    // main onProgress, so repeated values are skipped there; with
                                    // integer arithmetic, 3 of 7 apps gives 300 / 7 = 42.
                                    mSystemUpdateListener.onProgress(Math.round(100 * count / all));
                                }

                                @Override
                                public void onUpdateAppFinished() {
                                    // Stops listening once the installs report finished, pairing
                                    // with the registration below.
                                    unregisterReceiver(mUpdateAllAppManager);
                                }
                            });
                            // Only an app allowed to install packages, as the one that reports these
                            // results must be, is heard.
                            registerReceiver(mUpdateAllAppManager, sIntentFilter,
                                    Manifest.permission.INSTALL_PACKAGES, null);
                            // Installs start only after the receiver is registered, so their
                            // finish broadcasts can be received.
                            mUpdateAllAppManager.updateAppsFromApk(getApplicationContext());
                        } else if (state == UpdaterState.UPDATING_BOOT_ANIMATION) {
                            mUpdateBootAnimationManager.copyFile();
                        } else if (state == UpdaterState.UPDATING_OEM_APP_MEDIA) {
                            mUpdateOemAppMediaFolderManager.copyFile();
                        } else if (state == UpdaterState.REBOOT_REQUIRED) {
                            // Posts only a restart prompt; no reboot is started here.
                            mNotificationManager.notify(MAIN_NOTIFY_ID, createMessageNotification(getString(R.string.restart_apply_update_msg)));
                        }
                    }
                }

                @Override
                public void onRemainingTimeUpdate(long remainingTime) {
                    synchronized (mStateListenerLock) {
                        updateRemainingTime(remainingTime);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    synchronized (mStateListenerLock) {
                        // Only a changed value refreshes the notification and reaches the client,
                        // because the last value is kept in mProgress; a 42 after a 42 is dropped.
                        int lastProgress = mProgress.get();
                        mProgress.set(progress);

                        if (lastProgress != progress) {
                            updateProgress(progress);
                        }
                    }
                }

                @Override
                public void onCompleted(int reason, String errorStr) {
                    synchronized (mStateListenerLock) {
                        // Foreground is dropped after completion unless a reboot countdown has
                        // just been started, so the countdown notification keeps the service in
                        // foreground.
                        boolean isStopForegroundService = true;

                        if (reason == UpdateCompleteCodes.SUCCESS) {
                            // On success the reported text is replaced by the reboot-required
                            // message, which complete then shows and sends.
                            errorStr = getString(R.string.reboot_required);
                            // Opens the main screen with START_UPDATE_OEM_CONFIG when the manager
                            // reports OEM configuration is needed, whatever the reboot choice
                            // below.
                            if (mSystemOtaManager.isNeedOemConfig()) {
                                Intent mainIntent = new Intent(SystemUpdateService.this, UpdateMainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.putExtra(UpdateMainActivity.START_UPDATE_OEM_CONFIG, true);
                                startActivity(mainIntent);
                            }
                            // MDM mode always takes the forced countdown; otherwise the
                            // auto-reboot setting decides, and with neither the device waits for a
                            // manual restart.
                            if (mSystemOtaManager.isInMdmMode()) {
                                Log.w(TAG, "The device will rebooted in 10 sec(s)!!");
                                forceAutoReboot();
                                isStopForegroundService = false;
                            } else if (mSystemOtaManager.isAutoReboot()) {
                                startAutoReboot();
                                isStopForegroundService = false;
                            }
                        }

                        // Runs for every reason code, success or failure, so a set callback always
                        // gets STATE_COMPLETE.
                        complete(reason, errorStr);

                        if (isStopForegroundService) {
                            stopForeground(false);
                        }

                        Log.d(TAG, "onAllQueueCompleted reason:" + reason + " errorStr:" + errorStr);

                    }
                }
            };

    /**
     * Start install from ota.
     *
     * @throws SystemOtaUpdateManager.StopUpdateException the stop update exception
     */
    public void startInstallFromOta() throws SystemOtaUpdateManager.StopUpdateException {
        Log.d(TAG, "startInstallFromOta");

        // Foreground is entered first; the progress notification then replaces the foreground one
        // under the same id.
        startForegroundService();

        setProgressNotification();

        if (mSystemOtaManager.getUpdateState() == UpdaterState.ERROR) {
            Log.d(TAG, "Reset error state and sync to update engine");
            // A leftover error state is cleared before starting, in the same order as the other
            // start paths.
            mSystemOtaManager.errorReset();
        }

        // Streams the update from the server, passing this service to the manager.
        mSystemOtaManager.startOtaUpdateFromServer(this);
    }

    /**
     * Start install from local.
     *
     * @param path       the path
     * @param addToQueue the add to queue
     * @throws SystemOtaUpdateManager.UpdateAlreadyRunning the update already running
     */
    public void startInstallFromLocal(String path, boolean addToQueue) throws SystemOtaUpdateManager.UpdateAlreadyRunning {
        Log.d(TAG, "startInstallFromLocal");

        startForegroundService();

        setProgressNotification();

        if (mSystemOtaManager.getUpdateState() == UpdaterState.ERROR) {
            Log.d(TAG, "Reset error state and sync to update engine");
            mSystemOtaManager.errorReset();
        }

        // The path is set before the optional queue entry and the start call, so startUpdateSystem
        // works on this file.
        mSystemOtaManager.setPath(path);

        if (addToQueue) {
            mSystemOtaManager.addDownloadFile(new File(path));
        }

        mSystemOtaManager.startUpdateSystem();
    }

    private void silentUpdateSystemAsMdm(String path) throws SystemOtaUpdateManager.UpdateAlreadyRunning {
        Log.d(TAG, "silentUpdateSystemAsMdm");

        startForegroundService();

        setProgressNotification();

        // Goes on only if the manager accepts MDM mode; otherwise the foreground notification
        // stays, no update starts and the caller gets no error.
        if (mSystemOtaManager.setUserAsMdm()) {
            if (mSystemOtaManager.getUpdateState() == UpdaterState.ERROR) {
                Log.d(TAG, "Reset error state and sync to update engine");
                mSystemOtaManager.errorReset();
            }

            // A null path keeps whatever path the manager already holds.
            if (path != null) {
                mSystemOtaManager.setPath(path);
            }
            mSystemOtaManager.startUpdateSystem();
        }
    }

    /**
     * Continue previous update.
     *
     * @throws SystemOtaUpdateManager.StopUpdateException the stop update exception
     */
    public void continuePreviousUpdate() throws SystemOtaUpdateManager.StopUpdateException {
        startForegroundService();
        setProgressNotification();

        if (mSystemOtaManager.getUpdateState() == UpdaterState.ERROR) {
            Log.d(TAG, "Reset error state and sync to update engine");
            mSystemOtaManager.errorReset();
        }

        // Only a stored path equal to USE_STREAM_OTA_UPDATE resumes anything, by repeating the
        // whole startInstallFromOta sequence; any other value leaves the service in foreground
        // with the progress notification and nothing started.
        String path = mPreferences.getOtaFilePath();

        if (path != null && !path.equals("") && path.equals(SystemOtaUpdateManager.USE_STREAM_OTA_UPDATE)) {
            Log.d(TAG, "Continue ota update!");
            startInstallFromOta();
        }
    }

    /**
     * Continue update.
     */
    public void continueUpdate() {
        mSystemOtaManager.continueUpdate();
    }

    /**
     * Suspend update.
     */
    public void suspendUpdate() {
        mSystemOtaManager.suspendUpdate();
    }

    /**
     * Cancel update.
     */
    public void cancelUpdate() {
        // Cancelling runs on a new thread and returns at once; cancel below makes the same call on
        // the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSystemOtaManager.cancelUpdate();
            }
        }).start();
    }

    /**
     * Silently update the system from the given path.
     */
    public void silentUpdateSystem(String path) throws SystemOtaUpdateManager.UpdateAlreadyRunning {
        Log.d(TAG, "silentUpdateSystem");

        // Unlike the other start paths, this does not call startForeground; it only posts the
        // progress notification.
        setProgressNotification();

        if (mSystemOtaManager.getUpdateState() == UpdaterState.ERROR) {
            Log.d(TAG, "Reset error state and sync to update engine");
            mSystemOtaManager.errorReset();
        }

        if (path != null) {
            mSystemOtaManager.setPath(path);
        }

        mSystemOtaManager.startUpdateSystem();
    }

    /**
     * Cancel.
     */
    public void cancel() {
        Log.d(TAG, "cancel");
        mSystemOtaManager.cancelUpdate();
    }

    /**
     * On create.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Helpers for the follow-up steps are created per service instance, while the update
        // manager is a shared singleton that is given this service's preferences.
        mUpdateAllAppManager = new SystemOtaUpdateManager.UpdateAllAppManager();
        mUpdateBootAnimationManager = new SystemOtaUpdateManager.UpdateBootAnimationManager();
        mUpdateOemAppMediaFolderManager = new SystemOtaUpdateManager.UpdateOemAppMediaFolderManager();

        mPreferences = new SystemUpdateCenterPreferences(getApplicationContext());
        mSystemOtaManager.setPreferences(mPreferences);

        // High importance with sound disabled; public lock-screen visibility shows the full
        // content there.
        NotificationChannel channel = new NotificationChannel(Constant.CHANNEL_ID, Constant.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(channel);

        // Reboot countdown ticks run on the main thread.
        mRebootHandler = new Handler(getMainLooper());
        // The listener is registered before bind is called.
        mSystemOtaManager.registerUpdateChangedListener(mSystemUpdateListener);
        mSystemOtaManager.bind();
    }

    /**
     * On start command int.
     *
     * @param intent  the intent
     * @param flags   the flags
     * @param startId the start id
     * @return the int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Intents without an action are ignored, and only the two actions below are handled.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                case ACTION_START_AS_MDM:
                    // Without EXTRA_INSTALL_PATH no MDM update starts, yet control still falls
                    // into the restore branch.
                    String path = intent.getStringExtra(EXTRA_INSTALL_PATH);
                    if (path != null) {
                        try {
                            silentUpdateSystemAsMdm(path);
                        } catch (SystemOtaUpdateManager.UpdateAlreadyRunning updateAlreadyRunning) {
                            updateAlreadyRunning.printStackTrace();
                        }
                    }
                    // falls through to restore the foreground notification

                case ACTION_RESTORE_UPDATE:
                    // Returns to foreground only when preferences say an update was running.
                    if (mPreferences.isUpdateRunning()) {
                        startForeground(MAIN_NOTIFY_ID, createMessageNotification(getString(R.string.continue_update_notify_msg)));
                    }
                    break;
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the same action comes through here again.
        return START_REDELIVER_INTENT;
    }

    private NotificationCompat.Builder getNotifyBuilder() {
        // A fresh builder on each call, so no title, text, style or progress carries over between
        // notifications.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, Constant.CHANNEL_ID);
        // Tapping opens the main screen; request code 0 with the same intent means every call
        // yields the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, UpdateMainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_system_update);

        notifyBuilder.setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.system_update))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_system_update)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{0})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setProgress(0, 0, false);

        return notifyBuilder;
    }

    private void setProgressNotification() {
        mNotifyBuilder = getNotifyBuilder();
        // Starts a determinate bar at 0 of 100, which updateProgress later edits on this builder.
        mNotifyBuilder.setContentTitle(getString(R.string.update_running))
                .setProgress(100, 0, false);
        mNotificationManager.notify(MAIN_NOTIFY_ID, mNotifyBuilder.build());
    }

    private Notification createMessageNotification(String message) {
        mNotifyBuilder = getNotifyBuilder();
        mNotifyBuilder.setContentText(message);
        return mNotifyBuilder.build();
    }

    private void setCompletedTextNotification(String message) {
        mNotifyBuilder = getNotifyBuilder();
        mNotifyBuilder.setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)).setProgress(0, 0, false);
        mNotificationManager.notify(MAIN_NOTIFY_ID, mNotifyBuilder.build());
    }

    private void updateRebootProgress(int progress) {
        mNotifyBuilder = getNotifyBuilder();
        // The title shows mRebootTimer and the bar uses the progress argument; both callers pass
        // mRebootTimer, so they match. Maximum priority and turning off only-alert-once let each
        // tick alert again.
        mNotifyBuilder.setContentTitle(getString(R.string.restart_in_sec, Integer.toString(mRebootTimer)))
                .setContentText(null)
                .setProgress(Constant.DELAY_SEC_TO_REBOOT, progress, false)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        mNotificationManager.notify(MAIN_NOTIFY_ID, mNotifyBuilder.build());

        if (mCallback != null) {
            Message msg = Message.obtain();
            msg.what = UPDATE_PROGRESS;
            // Turns seconds left into a percent for the client: 100 - (10 - progress) * 10 equals
            // progress * 10, so 10 s gives 100, 7 s gives 70 and 1 s gives 10.
            msg.arg1 = (100 - (10 - progress) * 10);

            try {
                mCallback.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateRemainingTime(long remainingTime) {
        if (mCallback != null) {
            Message msg = Message.obtain();
            msg.what = UPDATE_REMAINING_TIME;
            // Boxed as a Long in obj, since arg1 holds only an int.
            msg.obj = remainingTime;
            try {
                mCallback.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private AtomicInteger mProgress = new AtomicInteger(0);

    private void updateProgress(int progress) {
        // A zero value shows an indeterminate bar; the title follows the manager's current state
        // text.
        mNotifyBuilder.setProgress(100, progress, progress == 0);
        mNotifyBuilder.setContentTitle(UpdaterState.getStateText(mSystemOtaManager.getUpdateState()));
        mNotifyBuilder.setContentText(progress + "%");
        mNotificationManager.notify(MAIN_NOTIFY_ID, mNotifyBuilder.build());

        if (mCallback != null) {
            Message msg = Message.obtain();
            msg.what = UPDATE_PROGRESS;
            msg.arg1 = progress;

            try {
                mCallback.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void stateChanged(int state) {
        if (mCallback != null) {
            Message msg = Message.obtain();
            msg.what = STATE_CHANGE;
            msg.arg1 = state;

            try {
                mCallback.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void complete(int status, String errorMessage) {
        // The final text is posted first, with no progress bar and a big-text style so long
        // messages are not cut off.
        setCompletedTextNotification(errorMessage);

        if (mCallback != null) {
            Message msg = Message.obtain();
            msg.what = STATE_COMPLETE;
            msg.obj = errorMessage;
            msg.arg1 = status;

            try {
                mCallback.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void startForegroundService() {
        // Foreground needs a notification; it uses the shared id, so later notifies update it in
        // place.
        startForeground(MAIN_NOTIFY_ID, createMessageNotification(getString(R.string.update_running)));
    }

    /**
     * On bind ibinder.
     *
     * @param intent the intent
     * @return the ibinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * Sets callback.
     *
     * @param messenger the messenger
     */
    public void setCallback(Messenger messenger) {
        // Replacing the messenger redirects all later events, and null stops sending.
        this.mCallback = messenger;
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Tearing the service down cancels any update still running and clears an error state
        // before the manager is unbound.
        if (mSystemOtaManager.isUpdaterRunning()) {
            mSystemOtaManager.cancelUpdate();
        }

        if (mSystemOtaManager.getUpdateState() == UpdaterState.ERROR) {
            mSystemOtaManager.errorReset();
        }

        mSystemOtaManager.unbind();

        super.onDestroy();
    }

    /**
     * The type Local binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Gets service.
         *
         * @return the service
         */
        public SystemUpdateService getService() {
            // Gives clients bound in the same process this instance, so they can call its public
            // methods directly.
            return SystemUpdateService.this;
        }
    }

}
