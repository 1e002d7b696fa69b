/*
 * Tests installing a served update from start to finish: a test serves an offer, runs the check
 * until the update is available, presses start and accepts the confirmation, then waits on the
 * title header, the error message or SystemOtaUpdateManager's state. Its static helpers are also
 * used by LocalInstallTest. Device.engine records the URL and payload head the engine was given,
 * and tests raise its stepMillis, or pace the server, so they can act while the update is in
 * RUNNING or DOWNLOADING. The order matters: a check must report an available update before
 * startInstall, and an error state is left through leaveErrorState before the next check.
 */
package com.drametix.genericupdate.a12_to_a14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Device;
import standin.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final File OTA_PACKAGE = new File("/data/ota_package", "ota_package.zip");

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    /**
     * setup creates, starts and resumes the activity; draining the main looper afterwards finishes
     * its start-up work before the caller acts.
     */
    static UpdateMainActivity openScreen() {
        UpdateMainActivity activity = Robolectric.buildActivity(UpdateMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void confirm() {
        // Clicks the positive button of the latest alert dialog, so it must follow the action that
        // opened the confirmation; with no dialog shown, getLatestAlertDialog returns null and
        // this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses the start button and confirms. */
    static void startInstall(UpdateMainActivity activity) {
        activity.findViewById(R.id.startSystemUpdateButton).performClick();
        confirm();
    }

    /** Presses the start button, confirms, and waits for the header to read resId. */
    static void install(UpdateMainActivity activity, int resId) throws InterruptedException {
        startInstall(activity);
        awaitHeader(activity, resId);
    }

    /** Serves an offer for this device, opens the screen and checks until the update is found. */
    static UpdateMainActivity openOnOffer(boolean streaming) throws Exception {
        if (streaming) {
            UpdatePackages.serveStreamingOffer(Device.PRODUCT, UpdatePackages.NEWER);
        } else {
            UpdatePackages.serveOffer(Device.PRODUCT, UpdatePackages.NEWER);
        }
        UpdateMainActivity activity = openScreen();
        checkAvailable(activity);
        return activity;
    }

    static void awaitHeader(UpdateMainActivity activity, int resId) throws InterruptedException {
        String expected = activity.getString(resId);
        // Waits up to the 30000 limit for the header to equal exactly this resource's text, unlike
        // checkFromMenu, which waits for any text other than the transient ones.
        Device.idleUntil(() -> expected.equals(MainScreenTest.text(activity, R.id.systemUpdateTitleTextView)), 30000);
    }

    /** Waits for the error header with a message that satisfies expected. */
    static void awaitError(UpdateMainActivity activity, java.util.function.Predicate<String> expected) throws InterruptedException {
        String wrong = activity.getString(R.string.something_wrong);
        // The header and the detail message must both match, because the something_wrong header is
        // shared by every kind of failure.
        Device.idleUntil(() -> wrong.equals(MainScreenTest.text(activity, R.id.systemUpdateTitleTextView))
                && expected.test(MainScreenTest.text(activity, R.id.systemUpdateProcessMsgTextView)), 30000);
    }

    static void awaitState(int state) throws InterruptedException {
        // Polls the manager singleton instead of the screen, for states such as RUNNING and
        // SUSPEND that tests must catch while the update is still in progress.
        Device.idleUntil(() -> SystemOtaUpdateManager.getInstance().getUpdateState() == state, 30000);
    }

    static void checkAvailable(UpdateMainActivity activity) throws InterruptedException {
        assertEquals(activity.getString(R.string.system_update_available), CheckUpdateTest.checkFromMenu(activity));
    }

    @Test
    public void nonStreamingInstallEndsWithRebootAfterCountdown() throws Exception {
        UpdateMainActivity activity = openOnOffer(false);

        install(activity, R.string.restart_apply_update_msg);
        // The engine was handed the copied file's URL, and the first bytes of the payload it read
        // must equal the head of payload().
        assertEquals("file://" + OTA_PACKAGE.getPath(), Device.engine.lastUrl);
        assertArrayEquals(UpdatePackages.head(UpdatePackages.payload()), Device.engine.lastPayloadHead);

        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        assertTrue(shadowOf(pm).getRebootReasons().isEmpty());
        // No reboot has been requested when the restart header appears; 11 seconds of main-looper
        // time let the countdown run out, after which exactly one reboot with the reason "Ota
        // update" is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Collections.singletonList("Ota update"), shadowOf(pm).getRebootReasons());
    }

    @Test
    public void downloadThatComesWithNoLengthShowsNoNegativeProgressAndInstalls() throws Exception {
        UpdateMainActivity activity = openOnOffer(false);
        // setPace slows the served download so many progress texts are seen; they are sampled at
        // each idle step, and none may start with "-", as a percentage computed from a length of
        // -1 would.
        UpdateServerStandIn.setPace(50);

        startInstall(activity);
        Set<String> percents = new HashSet<>();
        String restart = activity.getString(R.string.restart_apply_update_msg);
        Device.idleUntil(() -> {
            percents.add(MainScreenTest.text(activity, R.id.systemUpdateProcessPercentTextView));
            return restart.equals(MainScreenTest.text(activity, R.id.systemUpdateTitleTextView));
        }, 30000);
        assertFalse(percents.toString(), percents.stream().anyMatch(percent -> percent.startsWith("-")));
        assertArrayEquals(UpdatePackages.head(UpdatePackages.payload()), Device.engine.lastPayloadHead);
    }

    @Test
    public void streamingInstallHandsThePayloadRangeToTheEngine() throws Exception {
        UpdateMainActivity activity = openOnOffer(true);
        Device.engine.stepMillis = 100;

        startInstall(activity);
        awaitState(UpdaterState.RUNNING);
        // During a streaming install the preferences hold "streaming_ota" in place of a file path,
        // and the running flag is cleared once the restart header appears.
        assertEquals("streaming_ota", new SystemUpdateCenterPreferences(activity).getOtaFilePath());
        awaitHeader(activity, R.string.restart_apply_update_msg);

        assertEquals(UpdatePackages.url(UpdatePackages.PACKAGE_NAME), Device.engine.lastUrl);
        assertArrayEquals(UpdatePackages.head(UpdatePackages.payload()), Device.engine.lastPayloadHead);
        assertFalse(new SystemUpdateCenterPreferences(activity).isUpdateRunning());
    }

    @Test
    public void cancelWhileDownloadingStopsTheDownload() throws Exception {
        UpdateMainActivity activity = openOnOffer(false);
        // The paced download keeps the state at DOWNLOADING long enough to cancel; afterwards no
        // partial package stays in the download folder and the engine was never called, so lastUrl
        // is null.
        UpdateServerStandIn.setPace(100);

        startInstall(activity);
        awaitState(UpdaterState.DOWNLOADING);
        activity.findViewById(R.id.cancelButton).performClick();
        confirm();
        awaitHeader(activity, R.string.operation_canceled);
        assertFalse(new File(Constant.OTA_DOWNLOAD_DESTINATION, "ota_package.zip").exists());
        assertEquals(null, Device.engine.lastUrl);
    }

    @Test
    public void cancelWhileRunningCancelsTheEngineAndRemovesTheFiles() throws Exception {
        UpdateMainActivity activity = openOnOffer(false);
        // A 1000 ms engine step keeps the update in RUNNING while cancel is pressed; cancelling
        // must return the manager to IDLE and remove both the engine's copy and the downloaded
        // package.
        Device.engine.stepMillis = 1000;

        startInstall(activity);
        awaitState(UpdaterState.RUNNING);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelButton).getVisibility());
        activity.findViewById(R.id.cancelButton).performClick();
        confirm();
        awaitHeader(activity, R.string.operation_canceled);
        assertEquals(UpdaterState.IDLE, SystemOtaUpdateManager.getInstance().getUpdateState());
        assertFalse(OTA_PACKAGE.exists());
        assertFalse(new File(Constant.OTA_DOWNLOAD_DESTINATION, "ota_package.zip").exists());
    }

    @Test
    public void suspendAndContinueTheRunningUpdate() throws Exception {
        UpdateMainActivity activity = openOnOffer(false);
        Device.engine.stepMillis = 200;

        startInstall(activity);
        awaitState(UpdaterState.RUNNING);
        // The controller button suspends and resumes: after the first click the state reaches
        // SUSPEND, and the test waits for the button to be enabled again before reading its
        // continue text and clicking to resume.
        Button controller = activity.findViewById(R.id.updateControllerButton);
        assertEquals(View.VISIBLE, controller.getVisibility());
        controller.performClick();
        awaitState(UpdaterState.SUSPEND);
        Device.idleUntil(() -> controller.isEnabled(), 5000);
        assertEquals(activity.getString(R.string.to_continue_update), controller.getText().toString());

        controller.performClick();
        awaitHeader(activity, R.string.restart_apply_update_msg);
    }

    @Test
    public void mobileNetworkWithWifiOnlyPreferenceCancelsStreamingUpdate() throws Exception {
        // With telephony reported, the default download network preference is Wi-Fi only;
        // switching the active network to mobile while the streaming update runs must end with the
        // cannot_download error.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        UpdatePackages.serveStreamingOffer(Device.PRODUCT, UpdatePackages.NEWER);
        UpdateMainActivity activity = openScreen();
        assertEquals(SystemUpdateCenterPreferences.NETWORK_TYPE_WIFI,
                new SystemUpdateCenterPreferences(activity).getDownloadNetworkType());
        checkAvailable(activity);
        Device.engine.stepMillis = 200;

        startInstall(activity);
        awaitState(UpdaterState.RUNNING);
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        awaitError(activity, activity.getString(R.string.cannot_download)::equals);
    }

    @Test
    public void installErrorsEndInTheErrorState() throws Exception {
        UpdateMainActivity activity = openScreen();
        // Each breakage runs after a successful check and before starting: deleting the served
        // package makes the download fail, and stats of 1000 blocks with 10 free for
        // /data/ota_package leave too little room for the copy.
        Runnable[] breakages = {
                // download failure: the package is gone from the server
                () -> new File(UpdateServerStandIn.folder(), UpdatePackages.PACKAGE_NAME).delete(),
                // not enough space where the package is copied for the engine
                () -> ShadowStatFs.registerStats("/data/ota_package", 1000, 10, 10),
        };
        int[] expected = {R.string.download_fail, R.string.not_enough_free_space};
        for (int i = 0; i < breakages.length; i++) {
            UpdatePackages.serveOffer(Device.PRODUCT, UpdatePackages.NEWER);
            checkAvailable(activity);
            breakages[i].run();
            startInstall(activity);
            String message = activity.getString(expected[i]);
            awaitError(activity, text -> text.startsWith(message));
            assertEquals(UpdaterState.ERROR, SystemOtaUpdateManager.getInstance().getUpdateState());
            // The error state also shows a dialog fragment tagged "error_dialog".
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("error_dialog"));
            leaveErrorState();
        }
        // Restores the free space to Device.FREE_BLOCKS so the packages below are not refused for
        // space.
        ShadowStatFs.registerStats("/data/ota_package", Device.FREE_BLOCKS, Device.FREE_BLOCKS, Device.FREE_BLOCKS);

        // Each package is over 1 MiB; the one without payload carries a filler instead.
        Map<String, byte[]> otherProduct = UpdatePackages.ota("OTHER", UpdatePackages.NEWER, UpdatePackages.payload());
        // These three packages pass the check but fail during the install: a different product, a
        // build date 86400 below the device's, and no payload. Their expected messages are the
        // build type mismatch, the build date failure and "Error code:18".
        Map<String, byte[]> olderBuild = UpdatePackages.ota(Device.PRODUCT, Device.BUILD_DATE_UTC - 86400, UpdatePackages.payload());
        Map<String, byte[]> noPayload = UpdatePackages.ota(Device.PRODUCT, UpdatePackages.NEWER, null);
        noPayload.put("filler.bin", UpdatePackages.payload());
        List<Map<String, byte[]>> packages = Arrays.asList(otherProduct, olderBuild, noPayload);
        String[] messages = {activity.getString(R.string.ota_build_type_not_match),
                activity.getString(R.string.ota_build_date_check_fail), "Error code:18"};
        for (int i = 0; i < packages.size(); i++) {
            UpdatePackages.serveOta(packages.get(i));
            // The listing is rebuilt with minimum 0 and the newer build number, so each package is
            // offered whatever its own metadata says and the failure comes only from the install.
            UpdatePackages.serveXml(UpdatePackages.firmwareXml(0, UpdatePackages.NEWER_BUILD_NUMBER,
                    UpdatePackages.url(UpdatePackages.PACKAGE_NAME), null));
            checkAvailable(activity);
            startInstall(activity);
            String message = messages[i];
            awaitError(activity, text -> text.startsWith(message));
            leaveErrorState();
        }
    }

    /**
     * A check from the error state resets it to idle, and the screen may hear that reset after the
     * check's own result, which then gives way to the no-update layout. The reset is made here
     * first, as starting an install does, so the next check finds the updater idle.
     */
    private static void leaveErrorState() {
        SystemOtaUpdateManager.getInstance().errorReset();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
