/*
 * Runs a system update screen. It either checks a server for an OTA package or copies a
 * user-picked zip into the app's external cache, and hands either one to SystemOtaUpdateHelper.
 * The helper's state, progress and completion callbacks are then shown as header text, progress
 * bars and buttons. A background CopyThread reports copy progress through a listener whose
 * callbacks post their work to the UI thread. Callbacks and click handlers share activity fields
 * such as mSystemUpdateInfo, mCopyProcessing and mUpdateOemConfigs, and the update listener
 * serialises its widget changes on mLock. The helper is bound in onStart and unbound in onStop,
 * and the listener is re-registered in onStart and unregistered in onStop.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drametix.genericupdate.a12_to_a14.service.SystemUpdateService;
import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateHelper;
import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateManager;
import com.drametix.genericupdate.a12_to_a14.utils.SystemUpdateInfo;
import com.drametix.genericupdate.a12_to_a14.utils.UpdateCompleteCodes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Also acts as the click listener for the start, cancel and suspend/continue buttons; onClick
 * tells them apart by view id.
 */
public class UpdateMainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Milliseconds allowed for all OEM configuration results to come back after
     * startUpdateOemConfig launches them. When this time runs out, the counter is forced to zero
     * and the failure toast is shown.
     */
    private static final int OEM_CONFIG_UPDATE_TIMEOUT = 3000;
    /**
     * Value of the "result" extra that counts an update request as done; a delete request is
     * counted whatever its result is.
     */
    private static final int OEM_CONFIG_RET_SUCCESS = 0;
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult. The two
     * OEM codes share the counter logic, and the file-selection code starts the local-file install
     * path.
     */
    private static final int REQUEST_DELETE_OEM_CONFIG = 0x01;
    private static final int REQUEST_UPDATE_OEM_CONFIG = 0x02;
    private static final int REQUEST_SELECT_OTA_FILE = 0x03;
    private static final String TAG = "UpdateMainActivity";
    /**
     * Boolean extra on the launching intent; when it is true, onCreate pushes pending OEM
     * configuration entries at once.
     */
    public final static String START_UPDATE_OEM_CONFIG = "extra_update_oem_config";

    private SystemUpdateCenterPreferences mPreferences;
    private SystemOtaUpdateHelper mOtaUpdateHelper;
    private SystemUpdateInfo mSystemUpdateInfo;
    private TextView mProgressPercentTextView;
    private TextView mProgressMessageTextView;
    private ProgressBar mProgressBar;
    private ProgressBar mRunningProgressBar;
    private TextView mSecurityPatchTextView;
    private TextView mFingerprintTextView;
    private TextView mCurrentVersionText;
    private TextView mNewVersionText;
    private Button mStartSystemUpdateButton;
    private TextView mHeaderTitleTextView;
    private ConnectivityManager mConnectivityManager;
    private TextView mRemainingTimeTextView;
    private ViewGroup mLogoImageViewGroup;
    private ConstraintLayout mUpdateCompareLayout;
    /**
     * Set when the user confirms cancel outside MDM mode, so the next back press leaves the screen
     * without asking again. It is cleared on that back press and whenever an update completes.
     */
    private boolean mIsCancelUpdate = false;
    /**
     * True until the first check has run or been skipped. This lets the delayed startup check stay
     * silent when no network is up, while later manual checks report the missing connection.
     */
    private boolean mIsCheckUpdateOnStart = true;
    /**
     * Stops checkUpdateAvailable from starting a second server check while one is pending; the
     * check listener's onCompleted resets it.
     */
    private boolean mIsCheckingUpdate = false;
    /**
     * Cleared only in states 7 and 9 through setNonCancelable, which also hides the cancel button.
     * Every state change and every completion sets it back to true before acting on the new state.
     */
    private boolean mIsCancelable = true;
    /**
     * Number of OEM configuration requests still waiting for a counted result. Zero means none are
     * outstanding, and startUpdateOemConfig refuses to start a new batch while it is not zero.
     */
    private int mUpdateOemConfigs = 0;
    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that creates the activity.
     */
    private Handler mUpdateOemConfigTimeoutHandler = new Handler();
    private int mScreenHeightDp = 0;
    /**
     * Static, so one lock is shared by every instance of this activity. onStateChanged, onProgress
     * and onCompleted hold it while they change the progress widgets.
     */
    private static final Object mLock = new Object();

    private CopyThread mCopyThread;
    /**
     * True from the moment the user accepts a local install until the copy finishes or
     * stopCopyingThread ends it. While it is set, showToastIfBusy, isUpdaterBusy and onBackPressed
     * treat the screen as busy whatever the updater state is.
     */
    private boolean mCopyProcessing = false;
    private Button mCancelButton ;
    private Button mUpdateControllerButton;
    private View spaceView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null){
            return;
        }

        // Only the auto-reboot action is handled, and only while the helper still reports the auto
        // reboot as running.
        if (!SystemUpdateService.ACTION_START_AUTO_REBOOT.equals(intent.getAction())) {
            return;
        }

        if (!mOtaUpdateHelper.isAutoRebootRunning()) {
            return;
        }

        // A fragment already tagged "auto_reboot" means the countdown dialog is on screen, so a
        // repeated intent does not add a second one.
        if (getSupportFragmentManager().findFragmentByTag("auto_reboot") != null) {
            return;
        }

        // The message passes the reboot delay as the seconds value, and the single button cancels
        // the pending reboot through the helper.
        SingleButtonDialog dialog = SingleButtonDialog.newInstance(null,
                getString(R.string.restart_in_sec, String.valueOf(Constant.DELAY_SEC_TO_REBOOT)),
                getString(R.string.restart_later), false, null, new SingleButtonDialog.SingleButtonDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogInterface dialog, int which) {
                        mOtaUpdateHelper.cancelAutoReboot();
                    }
                });
        dialog.show(getSupportFragmentManager(), "auto_reboot");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Both request kinds need the returned intent: the OEM requests read its "result" extra
        // and the file picker reads its Uri. A null intent is therefore ignored without touching
        // the counter.
        if (resultData == null) {
            return;
        }

        if (requestCode == REQUEST_DELETE_OEM_CONFIG || requestCode == REQUEST_UPDATE_OEM_CONFIG) {
            int ret = resultData.getIntExtra("result", -1);
            Log.d(TAG, "mUpdateOemConfigs=" + mUpdateOemConfigs);
            // A result that arrives after the timeout has zeroed the counter belongs to a batch
            // that has already ended, so it neither drives the counter negative nor repeats the
            // cleanup and toast.
            if (mUpdateOemConfigs == 0) {
                return;
            }
            // Example with three entries, two updates and one delete: the delete always
            // decrements, while an update decrements only when ret is 0. If one update returns
            // anything else, the counter stays at 1 and only the timeout clears it.
            if (ret == OEM_CONFIG_RET_SUCCESS || requestCode == REQUEST_DELETE_OEM_CONFIG) {
                --mUpdateOemConfigs;
            }

            if (requestCode == REQUEST_DELETE_OEM_CONFIG) {
                Log.d(TAG, "Oem config delete resultCode=" + resultCode + " ret=" + ret);
            } else {
                Log.d(TAG, "Oem config update resultCode=" + resultCode + " ret=" + ret);
            }

            // Cleanup and the success toast happen once, on the result that brings the counter to
            // zero, and only when that last activity returned RESULT_OK.
            if (resultCode == RESULT_OK && mUpdateOemConfigs == 0) {
                checkDeleteOemConfig();
                Toast.makeText(this, R.string.oem_config_update_success, Toast.LENGTH_LONG).show();
            }
        }else if (requestCode == REQUEST_SELECT_OTA_FILE) {
            if (resultData.getData() == null) {
                return;
            }

            final Uri uri = resultData.getData();
            if (uri == null) {
                return;
            }

            // Nothing is installed until the user confirms. Confirming marks a copy as in progress
            // and clears any server update info, so later UI picks the no-update layout. It then
            // starts copying the picked file into the external cache.
            showAskForInstallDialog(false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setAutoRebootCheckboxVisible(true);
                    mCopyProcessing = true;
                    showProgressBarUi();
                    mSystemUpdateInfo = null;
                    copy2External(uri, new CopyThread.CopyThreadListener() {
                        @Override
                        public void onCopyUpdate(int progress) {
                            UpdateMainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mHeaderTitleTextView.setText(R.string.update_running);
                                    mProgressMessageTextView.setText("Copying file to cache");
                                    mProgressBar.setProgress(progress);
                                    mProgressPercentTextView.setText(progress + "%");
                                }
                            });
                        }

                    @Override
                    public void onCopyFinish(int ret, String msg, File target) {
                        UpdateMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared on the UI thread before the outcome is examined, so a
                                // failure also leaves the screen no longer busy.
                                mCopyProcessing = false;
                                // A null target means no file was produced. CANCELED selects the
                                // canceled header and every other code selects the failure header;
                                // in both cases a toast shows the code and message.
                                if (target == null) {
                                    if (ret == CopyThread.CANCELED) {
                                        handleCheckingUpdateResultUi(R.string.operation_canceled);
                                    } else {
                                        handleCheckingUpdateResultUi(R.string.update_fail);
                                    }
                                    showToast("Code: " + ret + " Unable to copy file to cache. Message: " + msg);
                                    return;
                                }
                                try {
                                    // The absolute path of the copied file goes to the helper;
                                    // from then on, state changes arrive through
                                    // mSystemUpdateListener.
                                    mOtaUpdateHelper.startUpdateFromLocal(getApplicationContext(), target.getAbsolutePath(), true);
                                } catch (SystemOtaUpdateHelper.ServiceConnectionFail | SystemOtaUpdateManager.UpdateAlreadyRunning e) {
                                    e.printStackTrace();
                                    showToast(e.getMessage());
                                }
                            }
                        });
                    }
                });
                }
            });
        }
    }

    /**
     * Parses a year-month-day string with optional time parts; any missing hour, minute, second or
     * millisecond defaults to zero. Only the date is printed, in the default locale's medium
     * style. A string that does not fit the pattern makes LocalDateTime.parse throw.
     */
    private String getStringFormatted(String dateString) {
        LocalDateTime parse = LocalDateTime.parse(dateString,
                new DateTimeFormatterBuilder()
                        .appendPattern("yyyy-MM-dd[['T'hh][:mm][:ss]]")
                        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                        .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                        .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                        .parseDefaulting(ChronoField.MILLI_OF_SECOND, 0)
                        .toFormatter());
        DateTimeFormatter formatter =
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                        .withLocale(Locale.getDefault());
        return parse.format(formatter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_update_activity);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar !=null){
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Preferences and helper are created before the views are wired, because the rest of
        // onCreate and the click handlers use them.
        mPreferences = new SystemUpdateCenterPreferences(getApplicationContext());
        mOtaUpdateHelper = new SystemOtaUpdateHelper();
        mStartSystemUpdateButton = findViewById(R.id.startSystemUpdateButton);
        mProgressMessageTextView = findViewById(R.id.systemUpdateProcessMsgTextView);
        mProgressBar = findViewById(R.id.systemUpdateProgressBar);
        mSecurityPatchTextView = findViewById(R.id.securityPatchTextView);
        mCancelButton = findViewById(R.id.cancelButton);
        mProgressPercentTextView = findViewById(R.id.systemUpdateProcessPercentTextView);
        mRunningProgressBar = findViewById(R.id.runningProgressBar);
        mHeaderTitleTextView = findViewById(R.id.systemUpdateTitleTextView);
        mUpdateControllerButton = findViewById(R.id.updateControllerButton);
        mRemainingTimeTextView = findViewById(R.id.remainingTimeTextView);
        mLogoImageViewGroup = findViewById(R.id.logoImageLayout);
        mFingerprintTextView = findViewById(R.id.fingerprintTextView);
        mCurrentVersionText = findViewById(R.id.currentVersionText);
        mNewVersionText = findViewById(R.id.newVersionText);
        mUpdateCompareLayout = findViewById(R.id.UpdateCompareLayout);

        spaceView = findViewById(R.id.spaceView);
        mStartSystemUpdateButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mUpdateControllerButton.setOnClickListener(this);

        Log.d(TAG, "Now system version: " + Build.DISPLAY);
        String securityPatchFormat = getStringFormatted(Build.VERSION.SECURITY_PATCH);
        // The coloured ranges are measured with the title string's length, so they assume the
        // formatted resource begins with exactly that title. The first span colours the title and
        // the second colours everything after it.
        SpannableString securityPatchSpanString = new SpannableString(getString(R.string.security_patch_level, securityPatchFormat));
        securityPatchSpanString.setSpan(new ForegroundColorSpan(Color.parseColor("#4169e1")), 0, getString(R.string.security_patch_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        securityPatchSpanString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), getString(R.string.security_patch_title).length(), securityPatchSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSecurityPatchTextView.setText(securityPatchSpanString);

        // Applies the same two-span colouring to the build fingerprint read from the system
        // property, with an empty string passed as the default.
        SpannableString fingerPrintSpannableString = new SpannableString(getString(R.string.fingerprint, PropertyUtils.get("ro.build.fingerprint", "")));
        fingerPrintSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4169e1")), 0, getString(R.string.fingerprint_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fingerPrintSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), getString(R.string.fingerprint_title).length(), fingerPrintSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFingerprintTextView.setText(fingerPrintSpannableString);

        mCurrentVersionText.setText(Build.DISPLAY);

        // The comparison panel stays hidden until a target version name is extracted from a
        // download URL or a local package path.
        mUpdateCompareLayout.setVisibility(View.GONE);

        // Starts from the idle no-update layout with progress hidden; the first check result or
        // state callback replaces it.
        handleNoUpdateAvailableUi();
        hideProgressBarUi();

        // Must run before any download, so the stored network preference matches whether the
        // device has telephony.
        checkDownloadNetworkType();

        // Registered here as well as in onStart; onStop unregisters it.
        mOtaUpdateHelper.registerCallback(mSystemUpdateListener);

        // The first check is posted 1000 ms later on the main looper. At that point
        // mIsCheckUpdateOnStart is still true, so a missing network is not reported to the user.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdateAvailable();
            }
        }, 1000);

        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(START_UPDATE_OEM_CONFIG, false)) {
            Log.d(TAG, "start updating oem config from intent");
            startUpdateOemConfig();
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen height in units of scaledDensity, rounded to the nearest integer.
        mScreenHeightDp = Math.round(metrics.heightPixels / metrics.scaledDensity);
    }

    private void setAutoRebootCheckboxVisible(boolean visible) {
    }

    /**
     * Passes the auto-reboot choice to the helper; onPrepareOptionsMenu reads it back through
     * isAutoReboot to set the menu check mark.
     */
    private void setAutoReboot(boolean newChecked) {
        mOtaUpdateHelper.setAutoReboot(newChecked);
    }

    /**
     * Sends each OEM configuration entry from the helper to an external configuration activity,
     * one startActivityForResult per entry, then arms the timeout.
     */
    private void startUpdateOemConfig() {

        // A non-zero counter means a batch is still outstanding, so this call cannot start an
        // overlapping one. Nothing is sent when the helper reports that no OEM config is needed.
        if (mUpdateOemConfigs != 0 || !mOtaUpdateHelper.isNeedOemConfig()) {
            return;
        }

        Log.d(TAG, "start updating oem config");

        HashMap<String, String> configMap = mOtaUpdateHelper.getOemConfigs();
        // The counter is set to the entry count before any request starts, so results count down
        // from the full batch. With an empty map it is zero, and only the timeout three seconds
        // later runs the cleanup and shows the failure toast.
        mUpdateOemConfigs = configMap.size();
        for (Map.Entry<String, String> keyvalue : configMap.entrySet()) {

            String key = keyvalue.getKey();
            String value = keyvalue.getValue();

            // A null or empty value becomes a delete command for that key; any other value becomes
            // an update carrying both key and value.
            if (value == null || value.equals("")) {
                Intent cfg_intent = new Intent(Intent.ACTION_VIEW);
                cfg_intent.setClassName("com.drametix.dev_configuration", "com.drametix.dev_configuration.NoUImode");
                cfg_intent.putExtra("command", "delete");
                cfg_intent.putExtra("key", key);
                startActivityForResult(cfg_intent, REQUEST_DELETE_OEM_CONFIG);
            } else {
                Intent cfg_intent = new Intent(Intent.ACTION_VIEW);
                cfg_intent.setClassName("com.drametix.dev_configuration", "com.drametix.dev_configuration.NoUImode");
                cfg_intent.putExtra("command", "update");
                cfg_intent.putExtra("key", key);
                cfg_intent.putExtra("value", value);
                startActivityForResult(cfg_intent, REQUEST_UPDATE_OEM_CONFIG);
            }
        }

        // Posted after all requests are launched; checkDeleteOemConfig removes it once the counter
        // reaches zero.
        mUpdateOemConfigTimeoutHandler.postDelayed(mUpdateOemConfigTimeoutExecute, OEM_CONFIG_UPDATE_TIMEOUT);
    }

    /**
     * Runs the final cleanup only when no OEM request is still counted. It asks the helper to
     * delete its stored OEM configuration and cancels the pending timeout, if there is one.
     */
    private void checkDeleteOemConfig() {
        if (mUpdateOemConfigs > 0) {
            return;
        }

        Log.d(TAG, "Remove oem config info!");
        mOtaUpdateHelper.deleteOemConfig();
        if (mUpdateOemConfigTimeoutHandler.hasCallbacks(mUpdateOemConfigTimeoutExecute)) {
            Log.d(TAG, "Remove update oem config timeout handler");
            mUpdateOemConfigTimeoutHandler.removeCallbacks(mUpdateOemConfigTimeoutExecute);
        }
    }

    /**
     * Fires OEM_CONFIG_UPDATE_TIMEOUT ms after the batch starts unless it is removed first. It
     * gives up on outstanding results by zeroing the counter, so the cleanup runs, and then
     * reports failure with a toast.
     */
    private final Runnable mUpdateOemConfigTimeoutExecute = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Warning! Oem config timeout!");
            mUpdateOemConfigs = 0;
            checkDeleteOemConfig();
            UpdateMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UpdateMainActivity.this.getApplicationContext(),
                            R.string.oem_config_update_fail, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Shown from onStateChanged when the updater reports state 0 while the preferences still mark
     * an update as running, and it cannot be dismissed without a choice. OK resumes through the
     * helper; Cancel removes the running tag from the preferences.
     */
    private void showAskForContinueUpdateDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.apply_update)
                .setMessage(R.string.ask_continue_update_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mOtaUpdateHelper.continuePreviousUpdate(getApplicationContext());
                        } catch (SystemOtaUpdateHelper.ServiceConnectionFail
                                | SystemOtaUpdateManager.StopUpdateException e) {
                            e.printStackTrace();
                            showToast(e.getMessage());
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPreferences.removeUpdateRunningTag();
            }
        }).show();
    }

    /**
     * Builds the confirmation text, with the system update notice in front when the caller asks
     * for it. OK runs the caller's listener and Cancel calls the helper's cancel.
     */
    private void showAskForInstallDialog(boolean withSystemUpdateNotice, DialogInterface.OnClickListener listener) {
        String dialogMessage = "";

        if (withSystemUpdateNotice) {
            dialogMessage += getString(R.string.system_update_notice_msg) + " ";
        }

        dialogMessage += getString(R.string.apply_update_warning_msg);
        new AlertDialog.Builder(this)
                .setTitle(R.string.apply_update)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOtaUpdateHelper.cancel();
                    }
                })
                .show();
    }

    /**
     * Posts the toast to the UI thread, so listener callbacks running on other threads can call
     * it.
     */
    private void showToast(final String message) {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UpdateMainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The updater counts as idle only in states 0 and 1 with no copy under way. Otherwise a toast
     * is shown, the restart message in state 8 and the running message in any other state, and
     * true is returned so the caller stops.
     */
    private boolean showToastIfBusy() {
        int state = mOtaUpdateHelper.getUpdaterState();
        if (!mCopyProcessing && (state == UpdaterState.IDLE || state == UpdaterState.ERROR)) {
            return false;
        }

        if (state == UpdaterState.REBOOT_REQUIRED) {
            showToast(getString(R.string.restart_apply_update_msg));
        } else {
            showToast(getString(R.string.update_running));
        }
        return true;
    }

    /**
     * Same idle test as showToastIfBusy, without the toast; the cancel button uses it to decide
     * whether the confirmation dialog may open.
     */
    private boolean isUpdaterBusy() {
        int state = mOtaUpdateHelper.getUpdaterState();
        return mCopyProcessing || !(state == UpdaterState.IDLE || state == UpdaterState.ERROR);
    }

    /**
     * State 100 is the suspended state named in onStateChanged; the suspend/continue button uses
     * it to choose which action to take.
     */
    private boolean isUpdaterSuspend() {
        int state = mOtaUpdateHelper.getUpdaterState();
        return state == UpdaterState.SUSPEND;
    }

    /**
     * Keeps the screen on in any updater state other than 0, 1 or 8, and clears the flag in those
     * three. It therefore has to run again after every state change or completion.
     */
    private void handleKeepScreen() {
        int state = mOtaUpdateHelper.getUpdaterState();
        if (state == UpdaterState.IDLE ||
                state == UpdaterState.ERROR ||
                state == UpdaterState.REBOOT_REQUIRED) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancel is hidden in MDM mode, when no update is running, in state 8 and while mIsCancelable
     * is false; in every other case it is shown.
     */
    private void handleCancelVisible() {
        if (mOtaUpdateHelper.isInMdmMode()) {
            mCancelButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (!mOtaUpdateHelper.isRunning()
                || mOtaUpdateHelper.getUpdaterState() == UpdaterState.REBOOT_REQUIRED
                || !mIsCancelable) {
            mCancelButton.setVisibility(View.INVISIBLE);
        }else {
            mCancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides visibility with the same MDM, running and state 8 tests as handleCancelVisible, but
     * without the cancelable flag.
     */
    private void handleAutoRebootCheckboxVisible() {
        if (mOtaUpdateHelper.isInMdmMode()) {
            setAutoRebootCheckboxVisible(false);
            return;
        }

        if (!mOtaUpdateHelper.isRunning() || mOtaUpdateHelper.getUpdaterState() == UpdaterState.REBOOT_REQUIRED) {
            setAutoRebootCheckboxVisible(false);
        } else {
            setAutoRebootCheckboxVisible(true);
        }

    }

    /**
     * Synchronized on the activity and guarded by mIsCheckingUpdate, so only one server check is
     * pending at a time. It clears earlier update info, stops with a toast if the updater or a
     * copy is busy, and then looks at the active network.
     */
    private synchronized void checkUpdateAvailable() {
        if(mIsCheckingUpdate){
            return;
        }
        mSystemUpdateInfo = null;
        if (showToastIfBusy()) {
            mIsCheckUpdateOnStart = false;
            return;
        }
        setAutoRebootCheckboxVisible(false);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            mIsCheckUpdateOnStart = false;
            showCheckingUpdateUi();
            hideProgressBarUi();
            // Set just before the asynchronous check starts; the listener clears it first thing,
            // whatever the result.
            mIsCheckingUpdate=true;
            mOtaUpdateHelper.checkOtaUpdate(this, new SystemOtaUpdateManager.CheckUpdateListener() {
                @Override
                public void onCompleted(int result, String msg, SystemUpdateInfo info) {
                    mIsCheckingUpdate = false;
                    if (msg != null && !msg.equals("")) {
                        showToast(msg);
                    }

                    // A result of 100 is trusted only when the info carries a positive size. A
                    // size of zero or less is handled as a failed check: the info is dropped and a
                    // toast reports the empty file.
                    if (result == SystemOtaUpdateManager.UPDATE_CHECK_AVAILABLE && info != null) {
                        if (info.getOtaFileMbSize() <= 0) {
                            mSystemUpdateInfo = null;
                            handleCheckingUpdateResultUi(R.string.check_update_fail);
                            showToast("Empty OTA file!");
                            return;
                        }

                        updateOtaSizeUI(info.getOtaFileMbSize());
                    }else {
                        updateOtaSizeUI(0);
                    }

                    // Only 100 keeps the info, so handleCheckingUpdateResultUi shows the start
                    // button. Results 101 to 104 each map to their own header with the no-update
                    // layout. Result 1 only logs, so the checking header and spinner stay as they
                    // were. Any other code shows the failure header plus a toast with the raw
                    // number.
                    switch (result) {
                        case SystemOtaUpdateManager.UPDATE_CHECK_AVAILABLE:
                            mSystemUpdateInfo = info;
                            handleCheckingUpdateResultUi(R.string.system_update_available);
                            break;
                        case SystemOtaUpdateManager.UPDATE_CHECK_UP_TO_DATE:
                            mSystemUpdateInfo = null;
                            handleCheckingUpdateResultUi(R.string.system_up_to_date);
                            break;
                        case SystemOtaUpdateManager.UPDATE_CHECK_FAIL:
                            mSystemUpdateInfo = null;
                            handleCheckingUpdateResultUi(R.string.check_update_fail);
                            break;
                        case SystemOtaUpdateManager.UPDATE_SERVER_ERROR:
                            mSystemUpdateInfo = null;
                            handleCheckingUpdateResultUi(R.string.update_server_invalid);
                            break;
                        case SystemOtaUpdateManager.UPDATE_CHECK_CONNECT_SERVER_FAIL:
                            mSystemUpdateInfo = null;
                            handleCheckingUpdateResultUi(R.string.cannot_connect_server);
                            break;
                        case SystemOtaUpdateManager.UPDATER_BUSY:
                            Log.e(TAG, "Updater is busy now! Ignore checking update.");
                            break;
                        default:
                            mSystemUpdateInfo = null;
                            handleCheckingUpdateResultUi(R.string.check_update_fail);
                            showToast("Check update failed. Error:" + result);
                            break;
                    }
                }
            });
        } else {
            // The first call after launch clears the flag and returns without a message; every
            // later call without a network sets the no-connection header.
            if (mIsCheckUpdateOnStart) {
                mIsCheckUpdateOnStart = false;
                return;
            }

            handleCheckingUpdateResultUi(R.string.no_internet_connection);
        }
    }

    /**
     * Shows the spinner and the checking header and hides the start button; the work is posted, so
     * callers on any thread may use it.
     */
    private synchronized void showCheckingUpdateUi() {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRunningProgressBar.setVisibility(View.VISIBLE);
                mStartSystemUpdateButton.setVisibility(View.GONE);
                setAutoRebootCheckboxVisible(false);
                mHeaderTitleTextView.setText(R.string.checking_update);
            }
        });

    }

    /**
     * Reads mSystemUpdateInfo when the posted runnable runs, not when it is queued, so callers
     * must assign the field before calling. Non-null picks the ready layout with the start button,
     * null picks the no-update layout, and progress is hidden in both cases.
     */
    private synchronized void handleCheckingUpdateResultUi(final int resId) {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRunningProgressBar.setVisibility(View.INVISIBLE);
                mHeaderTitleTextView.setText(resId);
                if (mSystemUpdateInfo == null) {
                    handleNoUpdateAvailableUi();
                }else {
                    handleUpdateReadyStateUi();
                }

                hideProgressBarUi();
            }
        });
    }

    /**
     * Shows the determinate progress group and hides the start button; hideProgressBarUi hides the
     * group again but does not bring the button back.
     */
    private synchronized void showProgressBarUi() {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartSystemUpdateButton.setVisibility(View.GONE);
                mProgressPercentTextView.setVisibility(View.VISIBLE);
                mProgressMessageTextView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    private synchronized void hideProgressBarUi() {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressPercentTextView.setVisibility(View.INVISIBLE);
                mProgressMessageTextView.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

    }

    private synchronized void handleNoUpdateAvailableUi() {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAutoRebootCheckboxVisible(false);
                mStartSystemUpdateButton.setVisibility(View.GONE);
                mLogoImageViewGroup.setVisibility(View.VISIBLE);
                mUpdateCompareLayout.setVisibility(View.GONE);
                hideProgressBarUi();
            }
        });

    }

    /**
     * On OK, a running copy is stopped and nothing else happens. Otherwise, outside MDM mode, the
     * helper cancels the update and mIsCancelUpdate is set so the next back press exits directly.
     * Whenever the copy branch is not taken, the comparison panel is hidden.
     */
    private synchronized void showCancelConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_running)
                .setMessage(R.string.stop_updating_warning_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCopyProcessing) {
                            stopCopyingThread();
                            return;
                        }

                        if (!mOtaUpdateHelper.isInMdmMode()) {
                            mOtaUpdateHelper.cancel();
                            mIsCancelUpdate = true;
                        }
                        mUpdateCompareLayout.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Needs mSystemUpdateInfo to be non-null when the runnable runs. The target version name is
     * taken from the download URL, and the comparison panel is shown only when a name was found.
     */
    private synchronized void handleUpdateReadyStateUi() {
        UpdateMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartSystemUpdateButton.setVisibility(View.VISIBLE);
                setAutoRebootCheckboxVisible(true);
                String version = getUpdateVersionName(mSystemUpdateInfo.getDownloadUrl());
                if (!version.equals("")) {
                    mNewVersionText.setText(version);
                    mUpdateCompareLayout.setVisibility(View.VISIBLE);
                }else {
                    mUpdateCompareLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In MDM mode back always leaves the screen, with a notice that the update continues in
        // the background.
        if (mOtaUpdateHelper.isInMdmMode()) {
            showToast(getString(R.string.update_running_background));
            super.onBackPressed();
            return;
        }

        if (!mIsCancelable) {
            showToast(getString(R.string.update_running));
            return;
        }

        // After a confirmed cancel, back exits directly, and the flag is cleared so one
        // confirmation allows only one direct exit.
        if (mIsCancelUpdate) {
            super.onBackPressed();
            mIsCancelUpdate = false;
            return;
        }

        // During a copy, and later in any state other than 0, 1 or 8, back opens the cancel
        // confirmation instead of leaving.
        if (mCopyProcessing) {
            showCancelConfirmDialog();
            return;
        }

        int state = mOtaUpdateHelper.getUpdaterState();
        if (state == UpdaterState.IDLE ||
                state == UpdaterState.ERROR ||
                state == UpdaterState.REBOOT_REQUIRED) {
            super.onBackPressed();
            return;
        }

        showCancelConfirmDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about_menu_item:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.about)
                        .setMessage(String.format("Drametix generic update.\n%1$s:%2$s", "version", BuildConfig.VERSION_NAME))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            case R.id.check_update_menu_item:
                checkUpdateAvailable();
                break;
            case R.id.download_preference_menu_item:
                DownloadPreferenceDialog dialog = DownloadPreferenceDialog.newInstance();
                dialog.setListener(new DownloadPreferenceDialog.DownloadPreferenceDialogListener() {
                    @Override
                    public void onSetNetworkType(int networkType) {
                        Log.d(TAG, "Set Network type:" + networkType);
                        mPreferences.setDownloadNetworkType(networkType);
                    }
                });
                dialog.show(getSupportFragmentManager(), "download_preference");
                break;
            case R.id.reboot_after_update_menu_item:
                // The item flips its own check state and passes the new value to the helper; if
                // the item is not checkable, nothing changes.
                if (item.isCheckable()) {
                    boolean newChecked = !item.isChecked();
                    item.setChecked(newChecked);
                    setAutoReboot(newChecked);
                }
                break;

            case R.id.select_ota_file_menu_item:
                openFilePicker(REQUEST_SELECT_OTA_FILE);
                break;
        }
        // Every item also goes to the superclass, whose return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.reboot_after_update_menu_item);
        // The check mark is refreshed from the helper each time the menu is prepared, so it
        // follows changes made elsewhere; in MDM mode the item is hidden.
        item.setChecked(mOtaUpdateHelper.isAutoReboot());
        if (mOtaUpdateHelper.isInMdmMode()) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void checkDownloadNetworkType() {
        // Devices without telephony always store -1. A device with telephony gets 1 only when the
        // stored value is -1, so any other stored choice is kept.
        if (!isWifiOnlyDevice()) {
            Log.d(TAG, "The device with cellular function");
            if (mPreferences.getDownloadNetworkType() == -1) {
                mPreferences.setDownloadNetworkType(1);
            }
        } else {
            Log.d(TAG, "The device without cellular function");
            mPreferences.setDownloadNetworkType(-1);
        }
    }

    private boolean isWifiOnlyDevice() {
        PackageManager pm = getPackageManager();
        // A missing PackageManager is treated as a device that has telephony.
        if (pm == null) {
            return false;
        }

        return !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Refused with a toast while busy. Otherwise it opens the document picker limited to zip
     * files, with the generic type narrowed by EXTRA_MIME_TYPES, and the pick returns to
     * onActivityResult under the given request code.
     */
    private void openFilePicker(int requestCode) {
        if(showToastIfBusy()){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip"});
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Hides the cancel button at once, so the user cannot cancel until a later state change or
     * completion restores it.
     */
    private void setNonCancelable() {
        mIsCancelable = false;
        mCancelButton.setVisibility(View.INVISIBLE);
    }

    private void setCancelable() {
        mIsCancelable = true;
    }

    /**
     * Shown and re-enabled only outside MDM mode; a click disables the button until the next state
     * callback calls this method again.
     */
    private void showUpdateControllerButton() {
        if (!mOtaUpdateHelper.isInMdmMode()) {
            mUpdateControllerButton.setEnabled(true);
            mUpdateControllerButton.setVisibility(View.VISIBLE);
            spaceView.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdateControllerButton() {
        mUpdateControllerButton.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
    }

    /**
     * Waits for any earlier copy thread to end before starting a new one, so a new copy does not
     * begin while the previous one is still writing. The screen is kept on during the copy, and
     * handleKeepScreen clears the flag on a later change to state 0, 1 or 8.
     */
    private void copy2External(Uri src, CopyThread.CopyThreadListener listener) {
        if (mCopyThread != null) {
            try {
                mCopyThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCopyThread = new CopyThread(this.getApplicationContext(), src, listener);
        mCopyThread.start();
    }

    /**
     * Sets the stop flag and joins the thread, so the partial file is deleted and CANCELED is
     * reported before the fields are reset. Nothing happens when there is no live thread.
     */
    private void stopCopyingThread() {
        if (mCopyThread != null && mCopyThread.isAlive()) {
            mCopyThread.stopSafety();
            try {
                mCopyThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCopyThread = null;
            mCopyProcessing = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startSystemUpdateButton:
                showAskForInstallDialog(true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressBarUi();
                        try {
                            mOtaUpdateHelper.startUpdateFromOta(getApplicationContext());
                        } catch (SystemOtaUpdateManager.StopUpdateException | SystemOtaUpdateHelper.ServiceConnectionFail e) {
                            e.printStackTrace();
                            showToast(e.getMessage());
                        }
                    }
                });
                break;
            case R.id.updateControllerButton:
                if (!mOtaUpdateHelper.isInMdmMode()) {
                    // The button is disabled until the next state callback re-enables it through
                    // showUpdateControllerButton. In state 100 the click resumes the update; in
                    // any other state it suspends it.
                    if (isUpdaterSuspend()) {
                        mUpdateControllerButton.setEnabled(false);
                        mOtaUpdateHelper.continueUpdate();
                    } else {
                        mUpdateControllerButton.setEnabled(false);
                        mOtaUpdateHelper.suspendUpdate();
                    }
                }
                break;
            case R.id.cancelButton:
                // Cancel opens the confirmation only outside MDM mode and only while the updater
                // or a copy is busy.
                if (!mOtaUpdateHelper.isInMdmMode() && isUpdaterBusy()) {
                    showCancelConfirmDialog();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any copy still running and asks the helper to stop its service if it is idle.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopCopyingThread();
        mOtaUpdateHelper.stopServiceIfIdle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister and unbind in onStop.
        mOtaUpdateHelper.registerCallback(mSystemUpdateListener);
        mOtaUpdateHelper.bind(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mOtaUpdateHelper.unregisterCallback();
        mOtaUpdateHelper.unBind(this);
    }

    private void updateOtaSizeUI(int sizeMbBytes) {
    }

    /**
     * Receives updater callbacks. State and completion handlers reset the shared cancel,
     * keep-screen and control state before they act on the new value.
     */
    private SystemOtaUpdateManager.SystemUpdateListener mSystemUpdateListener = new SystemOtaUpdateManager.SystemUpdateListener() {
        @Override
        public void onStateChanged(int state) {
            handleKeepScreen();
            synchronized (mLock) {
                handleCancelVisible();
                setCancelable();
                // Re-applies the helper's own auto-reboot value through setAutoReboot on every
                // state change.
                setAutoReboot(mOtaUpdateHelper.isAutoReboot());
                mRemainingTimeTextView.setVisibility(View.GONE);
    
                if (state != UpdaterState.IDLE) {
                    handleAutoRebootCheckboxVisible();
                }
    
                if (state == UpdaterState.SUSPEND) {
                    // Suspended: progress stays visible and the controller button offers to
                    // continue.
                    showProgressBarUi();
                    showUpdateControllerButton();
                    mUpdateControllerButton.setText(R.string.to_continue_update);
                } else {
                    switch (state) {
                        case UpdaterState.IDLE:
                            // In the idle state the user is asked whether to continue if the
                            // preferences still mark an update as running. During a local copy the
                            // progress stays visible and the method returns early, which skips the
                            // progress message update at the end.
                            if (mPreferences.isUpdateRunning()) {
                                showAskForContinueUpdateDialog();
                            }
                            if (mCopyProcessing) {
                                showProgressBarUi();
                                return;
                            }
                            mHeaderTitleTextView.setText(R.string.system_update_ready);
                            handleNoUpdateAvailableUi();
                            break;
                        case UpdaterState.DOWNLOADING:
                        case UpdaterState.UNPACKING:
                            mProgressBar.setIndeterminate(true);
                            mProgressBar.setProgress(0, true);
                            // Only for a local package, when no server info is held, is the
                            // version name taken from the file name of the helper's path.
                            // Afterwards execution continues into the shared running layout.
                            if (mOtaUpdateHelper.getPath() != null && mSystemUpdateInfo == null) {
                                String version = getUpdateVersionName(new File(mOtaUpdateHelper.getPath()).getName());
                                if (!version.equals("")) {
                                    mNewVersionText.setText(version);
                                    mUpdateCompareLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mUpdateCompareLayout.setVisibility(View.GONE);
                                }
                            }
                            updateOtaSizeUI(mOtaUpdateHelper.getOtaPackageSize());
                            // falls through to the common running-state handling
                        case UpdaterState.DOWNLOAD_COMPLETED:
                        case UpdaterState.VERIFYING:
                        case UpdaterState.RUNNING:
                            // Running layout: the button reads suspend and the bar stays
                            // indeterminate until onProgress reports a positive value. Only state
                            // 6 shows the suspend button.
                            mUpdateControllerButton.setText(R.string.to_suspend_update);
                            mProgressBar.setIndeterminate(true);
                            mProgressPercentTextView.setText("");
                            mProgressBar.setProgress(0, true);
                            mHeaderTitleTextView.setText(R.string.update_running);
    
                            showProgressBarUi();
                            if (state == UpdaterState.RUNNING) {
                                showUpdateControllerButton();
                            } else {
                                hideUpdateControllerButton();
                            }
                            break;
                        case UpdaterState.ERROR:
                            // State 1 returns to the no-update layout with an error header; at the
                            // end of the method the helper's last error message replaces the state
                            // text.
                            handleNoUpdateAvailableUi();
                            mHeaderTitleTextView.setText(R.string.something_wrong);
                            mProgressBar.setIndeterminate(false);
                            mProgressBar.setProgress(0, false);
                            hideUpdateControllerButton();
                            mProgressPercentTextView.setText("");
                            break;
                        case UpdaterState.REBOOT_REQUIRED:
                            // State 8 hides progress and controls, shows the restart message and
                            // returns before the progress message is touched.
                            hideProgressBarUi();
                            hideUpdateControllerButton();
                            mProgressBar.setIndeterminate(false);
                            mProgressPercentTextView.setText("");
                            mProgressBar.setProgress(0, true);
                            mHeaderTitleTextView.setText(R.string.restart_apply_update_msg);
                            return;
                        case UpdaterState.UPDATING_APP:
                        // States 7 and 9 keep running with cancel disabled and no suspend button.
                        case UpdaterState.UPDATING_BOOT_ANIMATION:
                            hideUpdateControllerButton();
                            mProgressBar.setIndeterminate(true);
                            mProgressPercentTextView.setText("");
                            mProgressBar.setProgress(0, true);
                            setNonCancelable();
                            mHeaderTitleTextView.setText(R.string.update_running);
                            showProgressBarUi();
                            break;
                    }
                }
                if (state != UpdaterState.ERROR) {
                    mProgressMessageTextView.setText(SystemOtaUpdateManager.getUpdateStateText(state));
                } else {
                    mProgressMessageTextView.setVisibility(View.VISIBLE);
                    mProgressMessageTextView.setText(mOtaUpdateHelper.getLastErrorMsg());
                }
            }
        }

        @Override
        public void onRemainingTimeUpdate(long timeRemaining) {
            // Treats the value as seconds, so 3725 becomes 1 hour, 2 minutes and 5 seconds. A zero
            // part is replaced by a single space; for 60 the text is a space, then the minutes
            // part, then another space.
            int hours = (int) (timeRemaining / 3600);
            int minutes = (int) ((timeRemaining % 3600) / 60);
            int seconds = (int) (timeRemaining % 60);

            String remainingTimeText = "";
            remainingTimeText += (hours > 0 ? (hours + " " + getString(R.string.hours) + " ") : " ");
            remainingTimeText += (minutes > 0 ? (minutes + " " + getString(R.string.minutes) + " ") : " ");
            remainingTimeText += (seconds > 0 ? (seconds + " " + getString(R.string.seconds) + " ") : " ");
            mRemainingTimeTextView.setText(remainingTimeText);
            mRemainingTimeTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(int progress) {
            synchronized (mLock) {
                int state = mOtaUpdateHelper.getUpdaterState();
                switch (state) {
                    case UpdaterState.DOWNLOADING:
                    case UpdaterState.DOWNLOAD_COMPLETED:
                    case UpdaterState.UNPACKING:
                    case UpdaterState.VERIFYING:
                    case UpdaterState.RUNNING:
                    case UpdaterState.UPDATING_APP:
                    case UpdaterState.REBOOT_REQUIRED:
                    case UpdaterState.UPDATING_BOOT_ANIMATION:
                    case UpdaterState.SUSPEND:
                        // Progress is applied only in the listed states. A value of zero or less
                        // keeps the bar indeterminate, while the percent text still shows the raw
                        // value.
                        if (progress <= 0) {
                            mProgressBar.setIndeterminate(true);
                        } else {
                            mProgressBar.setIndeterminate(false);
                            mProgressBar.setProgress(progress);
                        }
                        mProgressPercentTextView.setText(progress + "%");
                        break;
                }
            }
        }

        @Override
        public void onCompleted(int result, String msg) {
            // Resets the cancel, keep-screen and control state before reading the result. Result 0
            // pushes any pending OEM configuration and shows the restart header, and 2 shows the
            // canceled header. Result 1 shows the error header and message, plus a dialog when the
            // message is not empty, and -1 shows the unknown-error header. Every case ends with
            // the bar full and determinate.
            mIsCancelUpdate=false;
            handleKeepScreen();
            setAutoRebootCheckboxVisible(false);
            mRemainingTimeTextView.setVisibility(View.GONE);
            synchronized (mLock) {
                setCancelable();
                hideUpdateControllerButton();
                handleCancelVisible();
                updateOtaSizeUI(0);
                switch (result) {
                    case UpdateCompleteCodes.SUCCESS:
                        startUpdateOemConfig();
                        mHeaderTitleTextView.setText(R.string.restart_apply_update_msg);
                        break;
                    case UpdateCompleteCodes.CANCEL:
                        mHeaderTitleTextView.setText(R.string.operation_canceled);
                        break;
                    case UpdateCompleteCodes.ERROR:
                        handleNoUpdateAvailableUi();
                        mHeaderTitleTextView.setText(R.string.something_wrong);
                        mProgressMessageTextView.setText(msg);
                        mProgressMessageTextView.setVisibility(View.VISIBLE);
                        if (msg != null && !msg.equals("")) {
                            SingleButtonDialog dialog = SingleButtonDialog.newInstance(getString(R.string.something_wrong), msg, getString(android.R.string.ok), false, null, null);
                            dialog.show(getSupportFragmentManager(), "error_dialog");
                        }
                        break;
                    case UpdateCompleteCodes.UNKNOWN:
                        mHeaderTitleTextView.setText(R.string.unknown_error);
                        break;
                }
                mProgressBar.setProgress(100);
                mProgressBar.setIndeterminate(false);
            }

        }
    };

    /**
     * Builds a regex from the ro.build.display.id property: the first underscore-separated piece
     * literally, then one "_[^_]+" per remaining piece, with the last quantifier made lazy by the
     * appended "?". A lookahead requires whitespace, underscore, dot or hyphen after the match.
     * Example: a property "AB_12_3" gives "AB_[^_]+_[^_]+?(?=\s|\_|\.|\-)", and a path containing
     * "AB_14_7.zip" returns "AB_14_7". When nothing matches the result is "".
     */
    private String getUpdateVersionName(String path) {
        Log.d(TAG, "getUpdateVersionName(" + path + ")");
        String []build = PropertyUtils.get("ro.build.display.id", "").split("_");
        StringBuilder processed = new StringBuilder();
        processed.append(build[0]);
        for (int i = 1; i < build.length; i++) {
            processed.append("_[^_]+");
        }
        processed.append("?(?=\\s|\\_|\\.|\\-)");
        String pattern = processed.toString();
        Log.d(TAG, "pattern = " + pattern);
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(path);
        if (m.find( )) {
            return m.group(0);
        }
        return "";
    }

    /**
     * Copies the content behind a Uri into the app's external cache on its own thread. It reports
     * whole-percent progress and one final result through the listener, and those calls run on
     * this thread.
     */
    private static class CopyThread extends Thread {
        /**
         * Codes passed to onCopyFinish; a target File is passed only together with SUCCESS.
         */
        static final int SUCCESS = 0;
        static final int INVALID_FILE = 1;
        static final int IO_ERROR_WHEN_COPYING = 2;
        static final int SPACE_UNAVAILABLE = 3;
        static final int CANCELED = 99;

        interface CopyThreadListener {
            void onCopyUpdate(int percent);

            void onCopyFinish(int ret, String msg, File target);
        }

        InputStream mInputStream;
        File mDst;
        long mFileSize = -1;
        String mFileName = "";
        CopyThreadListener mCopyThreadListener;
        /**
         * Written by stopSafety from another thread and checked before each read in the copy loop.
         */
        boolean mStop = false;

        /**
         * Reads size and display name from the first cursor row. If the size column is null, both
         * keep their defaults of -1 and "", which run reports as INVALID_FILE. A size that is not
         * a number, or a Uri that cannot be opened, resets them the same way.
         */
        CopyThread(Context context, Uri uri, CopyThreadListener listener) {
            mCopyThreadListener = listener;

            Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int cnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!cursor.isNull(cnIndex)) {
                        mFileSize = Long.parseLong(cursor.getString(cnIndex));
                        mFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }

                mInputStream = context.getContentResolver().openInputStream(uri);
            } catch (NumberFormatException | FileNotFoundException e) {
                e.printStackTrace();
                mFileSize = -1;
                mFileName = "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The destination directory is the external cache; run builds the target file from it
            // and the display name.
            mDst = context.getExternalCacheDir();
        }

        public void stopSafety() {
            mStop = true;
        }

        /**
         * A separator is appended before the prefix test, so a sibling such as "cache2" does not
         * count as inside "cache". Canonical paths resolve ".." segments, so a display name such
         * as "../x.zip" ends up outside and fails the check.
         */
        private static boolean isInsideDirectory(File dir, File file) throws IOException {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        }

        @Override
        public void run() {
            // An unknown name, a size of zero or less, or a stream that did not open all end the
            // thread with INVALID_FILE and no target.
            if (mFileName == null || "".equals(mFileName) || mFileSize <= 0 || mInputStream == null) {
                IOUtils.closeQuietly(mInputStream);
                if (mCopyThreadListener != null)
                    mCopyThreadListener.onCopyFinish(INVALID_FILE, "", null);
                return;
            }

            long space = SystemOtaUpdateManager.getAvailableSize(mDst.getAbsolutePath());
            // Requires three times the file size, as returned by getAvailableSize for the
            // destination path; a 2,000 MB file needs at least 6,000 MB.
            if (space < mFileSize * 3) {
                IOUtils.closeQuietly(mInputStream);
                if (mCopyThreadListener != null)
                    mCopyThreadListener.onCopyFinish(SPACE_UNAVAILABLE, String.format("Space not enough in %s.", mDst), null);
                return;
            }

            int prevProgress = -1;
            long readLength = 0;
            byte[] buffer = new byte[8192];
            int length = 0;
            OutputStream os = null;
            try {
                File target = new File(mDst, mFileName);
                if (!isInsideDirectory(mDst, target)) {
                    mInputStream.close();
                    if (mCopyThreadListener != null)
                        mCopyThreadListener.onCopyFinish(INVALID_FILE, "", null);
                    return;
                }
                os = new FileOutputStream(target);
                // The loop ends when the stop flag is set or when read returns -1 at the end of
                // the stream.
                while ((!mStop) && ((length = mInputStream.read(buffer)) > 0)) {
                    os.write(buffer, 0, length);
                    readLength += length;
                    // Example: 8192 bytes read of a 1,000,000-byte file gives 0.8192, which rounds
                    // to 1. The listener fires only when the rounded value changes, so a copy
                    // reports at most 101 updates, from 0 to 100.
                    int progress = Math.round((float) readLength / mFileSize * 100);
                    if (prevProgress != progress) {
                        if (mCopyThreadListener != null) {
                            mCopyThreadListener.onCopyUpdate(progress);
                        }
                        prevProgress = progress;
                    }
                }
                os.flush();
                os.close();
                mInputStream.close();
                // A stopped copy deletes the partial file and reports CANCELED without a target; a
                // finished copy reports SUCCESS with the target file.
                if (mStop) {
                    target.delete();
                }
                if (mCopyThreadListener != null)
                    if (mStop)
                        mCopyThreadListener.onCopyFinish(CANCELED, "Canceled", null);
                    else
                        mCopyThreadListener.onCopyFinish(SUCCESS, "", target);
            } catch (IOException e) {
                // Any IOException during the path check or the copy reports IO_ERROR_WHEN_COPYING
                // with the exception's message and no target.
                e.printStackTrace();
                IOUtils.closeQuietly(os, mInputStream);
                if (mCopyThreadListener != null)
                    mCopyThreadListener.onCopyFinish(IO_ERROR_WHEN_COPYING, e.getMessage(), null);
            }
        }
    }
}
