/*
 * On boot, checks the stored update-running flag and, if an update was in progress, starts
 * SystemUpdateService with the restore action so the update can be resumed; any other broadcast,
 * or a boot without the flag, does nothing.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drametix.genericupdate.a12_to_a14.service.SystemUpdateService;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceived");
        SystemUpdateCenterPreferences prefs = new SystemUpdateCenterPreferences(context);
        // The flag is set by setUpdateRunningTag and cleared by removeUpdateRunningTag in
        // SystemUpdateCenterPreferences.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) && prefs.isUpdateRunning()) {
            Log.d(TAG, "update is running before!! To restore state!");
            // Asks the service to resume the interrupted update through the restore action.
            Intent restoreObserver = new Intent(context, SystemUpdateService.class);
            restoreObserver.setAction(SystemUpdateService.ACTION_RESTORE_UPDATE);
            context.startService(restoreObserver);
        }
    }
}
