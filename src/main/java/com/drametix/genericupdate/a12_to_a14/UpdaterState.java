/*
 * Tracks the updater's current state as an int and allows only the moves listed in a fixed
 * transition table. set looks up the targets allowed from the current state. It stores the target
 * if the table lists it, and otherwise logs both states and throws the checked
 * InvalidTransitionException. STATE_MAP turns each state constant into display text. Those strings
 * are resolved once through SystemUpdateApplication.getAppString in the static initializer when
 * the class first loads, so they do not follow a later locale change.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.util.Log;
import android.util.SparseArray;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Update state container
 */
public class UpdaterState {

    private static final String TAG = "UpdaterState";

    public static final int IDLE = 0;
    public static final int ERROR = 1;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOAD_COMPLETED = 3;
    public static final int UNPACKING = 4;
    public static final int VERIFYING = 5;
    public static final int RUNNING = 6;
    public static final int UPDATING_APP = 7;
    public static final int REBOOT_REQUIRED = 8;
    public static final int UPDATING_BOOT_ANIMATION = 9;
    public static final int UPDATING_OEM_APP_MEDIA = 10;
    public static final int SUSPEND = 100;

    /**
     * IDLE maps to an empty string so an idle updater shows no status text, and values with no
     * entry make getStateText return null.
     */
    private static final SparseArray<String> STATE_MAP = new SparseArray<>();

    public static String getStateText(int state) {
        return STATE_MAP.get(state);
    }

    /**
     * Keys are current states and values are the permitted targets. For example, DOWNLOADING can
     * only move to DOWNLOAD_COMPLETED or ERROR, so DOWNLOADING to IDLE throws. IDLE is the only
     * state listed as a target of itself, so repeating any other state, such as RUNNING to
     * RUNNING, is rejected. ERROR can only go back to IDLE, so leaving an error always passes
     * through IDLE first.
     */
    private static final ImmutableMap<Integer, ImmutableSet<Integer>> TRANSITIONS =
            ImmutableMap.<Integer, ImmutableSet<Integer>>builder()
                    .put(IDLE,
                            ImmutableSet
                                    .of(IDLE /* NO-OP */, ERROR,
                                            DOWNLOADING, UNPACKING))
                    .put(DOWNLOADING, ImmutableSet.of(DOWNLOAD_COMPLETED, ERROR))
                    .put(DOWNLOAD_COMPLETED, ImmutableSet.of(UNPACKING, IDLE, ERROR))
                    .put(UNPACKING,
                            ImmutableSet
                                    .of(VERIFYING, ERROR, UPDATING_APP, REBOOT_REQUIRED, UPDATING_BOOT_ANIMATION, UPDATING_OEM_APP_MEDIA))
                    .put(VERIFYING, ImmutableSet.of(RUNNING, ERROR))
                    .put(ERROR, ImmutableSet.of(IDLE))
                    .put(RUNNING, ImmutableSet.of(IDLE, ERROR, UPDATING_APP, REBOOT_REQUIRED, UPDATING_BOOT_ANIMATION, UPDATING_OEM_APP_MEDIA, SUSPEND))
                    .put(UPDATING_BOOT_ANIMATION, ImmutableSet.of(UPDATING_OEM_APP_MEDIA))
                    .put(UPDATING_OEM_APP_MEDIA, ImmutableSet.of(UPDATING_APP))
                    .put(UPDATING_APP, ImmutableSet.of(REBOOT_REQUIRED))
                    .put(REBOOT_REQUIRED, ImmutableSet.of(IDLE))
                    .put(SUSPEND, ImmutableSet.of(IDLE, ERROR, RUNNING))
                    .build();

    static {
        STATE_MAP.put(IDLE, "");
        STATE_MAP.put(ERROR, SystemUpdateApplication.getAppString(R.string.operation_failed));
        STATE_MAP.put(DOWNLOADING, SystemUpdateApplication.getAppString(R.string.downloading));
        STATE_MAP.put(DOWNLOAD_COMPLETED, SystemUpdateApplication.getAppString(R.string.download_completed));
        STATE_MAP.put(UNPACKING, SystemUpdateApplication.getAppString(R.string.unpacking));
        STATE_MAP.put(VERIFYING, SystemUpdateApplication.getAppString(R.string.verifying));
        STATE_MAP.put(RUNNING, SystemUpdateApplication.getAppString(R.string.installing));
        STATE_MAP.put(UPDATING_APP, SystemUpdateApplication.getAppString(R.string.updating_apps));
        STATE_MAP.put(REBOOT_REQUIRED, SystemUpdateApplication.getAppString(R.string.reboot_required));
        STATE_MAP.put(UPDATING_BOOT_ANIMATION, SystemUpdateApplication.getAppString(R.string.updating_boot_animation));
        STATE_MAP.put(UPDATING_OEM_APP_MEDIA, SystemUpdateApplication.getAppString(R.string.updating_oem_app_media));
        STATE_MAP.put(SUSPEND, SystemUpdateApplication.getAppString(R.string.update_suspended));
    }

    /**
     * The state is held in an AtomicInteger so that get and set see the latest value across
     * threads.
     */
    private AtomicInteger mState;

    public UpdaterState(int initial) {
        mState = new AtomicInteger(initial);
    }

    public int get() {
        return mState.get();
    }

    /**
     * The current state is read once, and the target is checked against that snapshot's allowed
     * set.
     */
    public void set(int target) throws InvalidTransitionException {
        int oldState = mState.get();
        ImmutableSet<Integer> allowed = TRANSITIONS.get(oldState);
        if (allowed.contains(target)) {
            mState.set(target);
        } else {
            Log.e(TAG, "Can't transition from "
                    + oldState + " to " + target);
            // The exception carries only a generic localized message, while the exact from and to
            // states appear only in the log.
            throw new InvalidTransitionException(SystemUpdateApplication.getAppString(R.string.invalid_operation));
        }
    }

    /**
     * It extends Throwable rather than RuntimeException, so it is checked and callers of set must
     * catch or declare it.
     */
    public static class InvalidTransitionException extends Throwable {
        public InvalidTransitionException(String detailMessage) {
            super(detailMessage);
        }
    }
}
