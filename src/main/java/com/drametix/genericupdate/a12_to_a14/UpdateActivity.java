/*
 * Entry point that may start a silent system update and then always hands off to
 * UpdateMainActivity. When the launching intent is fresh (not replayed from recents) and carries
 * the auto-install flag plus an OTA path, it asks SystemOtaUpdateHelper for the current updater
 * state. It starts the update only when that state is IDLE or ERROR, and otherwise shows a toast
 * saying an update is already running. Either way it opens the main screen and finishes itself, so
 * it never stays on screen.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateHelper;

/**
 * Start activity for auto install update
 */
public class UpdateActivity extends AppCompatActivity {
    private static final String TAG = "UpdateActivity";
    private String mInstallOtaPath;
    private SystemOtaUpdateHelper mOtaUpdateHelper = new SystemOtaUpdateHelper();
    private boolean mAutoInstall;
    private boolean mIsApiCalling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Relaunching from recents delivers the original intent again, so its extras are ignored
        // there to avoid starting the same install twice.
        if (intent != null && (intent.getFlags()
                & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            mAutoInstall = intent.getBooleanExtra(Constant.EXTRA_AUTO_INSTALL_FLAG, false);
            mInstallOtaPath = intent.getStringExtra(Constant.EXTRA_SPECIFIC_PATH);
            if (mAutoInstall && mInstallOtaPath != null) {
                final int status = mOtaUpdateHelper.getUpdaterState();
                // Other states mean an update is already in progress or waiting for a reboot.
                if (status == UpdaterState.IDLE || status == UpdaterState.ERROR) {
                    Log.d(TAG, "Start silent update by api calling");

                    SystemOtaUpdateHelper.silentUpdateSystemAsMdm(this, mInstallOtaPath);
                } else {
                    Toast.makeText(this, getString(R.string.update_running),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // This runs on every path, including a null intent or missing extras.
        startMainActivity();
        finish();
    }

    private void startMainActivity() {
        Intent i = new Intent(this, UpdateMainActivity.class);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
