/*
 * Robolectric tests that drive the update screens as a user would: the options menu (download
 * network choice, about box, reboot after update), a silent install started through UpdateActivity
 * with a file path, resuming a streaming update after a boot broadcast, and the progress dialog.
 * Every test begins in setUp with Device.boot(), then reads app state through mApp: preferences,
 * shadowed system services, started intents and toasts. Most UI steps post work to the main
 * looper, so each one is followed by idling the looper, or by idleFor where a delay or countdown
 * must run out. The select and fragmentDialog helpers rebuild the menu and find dialog fragments
 * by tag, while notification() reads the single notification the app posts under id 99.
 */
package com.drametix.genericupdate.a12_to_a14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import com.drametix.genericupdate.a12_to_a14.service.SystemUpdateService;
import com.drametix.genericupdate.a12_to_a14.utils.ProgressViewDialog;
import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MenuMdmRestoreTest {
    /**
     * The application every test reads preferences, system services and shadows from; fetched
     * after Device.boot() in setUp.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The options menu as the action bar builds it, with the item selected. */
    private static Menu select(UpdateMainActivity activity, int itemId) {
        // A MenuBuilder takes the place of the action bar's menu. onCreateOptionsMenu must run
        // before onPrepareOptionsMenu, because the prepare step sets checked and visible state on
        // the items that create added. Passing itemId 0 skips the selection, so callers can read
        // that state from a fresh menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        if (itemId != 0) {
            activity.onOptionsItemSelected(menu.findItem(itemId));
            // The selection posts its dialog or toggle to the main looper, so idling here makes
            // the result visible before the caller asserts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return menu;
    }

    private static AlertDialog fragmentDialog(UpdateMainActivity activity, String tag) {
        // Idling first lets the pending fragment transaction commit; until then findFragmentByTag
        // returns null and the cast would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private PowerManager powerManager() {
        return (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
    }

    private Notification notification() {
        // Returns null while nothing has been posted under id 99, which the boot-restore test
        // polls on.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
    }

    @Test
    public void downloadPreferenceDialogStoresTheNewChoice() {
        // With the telephony feature on, the dialog offers a list of network types; the next test
        // leaves it off and gets no list.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        UpdateMainActivity activity = InstallTest.openScreen();
        select(activity, R.id.download_preference_menu_item);
        AlertDialog dialog = fragmentDialog(activity, "download_preference");
        // List positions equal the NETWORK_TYPE constants, so the checked position doubles as the
        // stored default, which is WIFI.
        assertEquals(SystemUpdateCenterPreferences.NETWORK_TYPE_WIFI, dialog.getListView().getCheckedItemPosition());

        // Clicking the ANY row only moves the check; the choice reaches the preferences only once
        // the positive button is pressed.
        dialog.getListView().performItemClick(null, SystemUpdateCenterPreferences.NETWORK_TYPE_ANY, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SystemUpdateCenterPreferences.NETWORK_TYPE_ANY, new SystemUpdateCenterPreferences(mApp).getDownloadNetworkType());
    }

    @Test
    public void downloadPreferenceIsNotAvailableOnWifiOnlyDevice() {
        UpdateMainActivity activity = InstallTest.openScreen();
        select(activity, R.id.download_preference_menu_item);
        AlertDialog dialog = fragmentDialog(activity, "download_preference");
        // Without telephony the dialog has no list, and the stored type stays at -1 because
        // nothing was ever chosen.
        assertNull(dialog.getListView());
        assertEquals(-1, new SystemUpdateCenterPreferences(mApp).getDownloadNetworkType());
    }

    @Test
    public void aboutShowsTheVersion() {
        UpdateMainActivity activity = InstallTest.openScreen();
        select(activity, R.id.about_menu_item);
        // Only the end of the about message is checked, so the text before the version string may
        // change freely.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("version:3.14.02"));
    }

    @Test
    public void rebootAfterUpdateOffEndsWithoutReboot() throws Exception {
        UpdateMainActivity activity = InstallTest.openOnOffer(false);
        // Reboot after update starts checked; selecting the item once toggles it, and a new menu
        // built with id 0 shows the stored state.
        assertTrue(select(activity, 0).findItem(R.id.reboot_after_update_menu_item).isChecked());
        select(activity, R.id.reboot_after_update_menu_item);
        assertFalse(select(activity, 0).findItem(R.id.reboot_after_update_menu_item).isChecked());

        InstallTest.install(activity, R.string.restart_apply_update_msg);
        // Eleven seconds is long enough for any countdown to run out, so an empty reboot list
        // proves that no reboot was asked for; the notification asks for a manual reboot instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(powerManager()).getRebootReasons().isEmpty());
        assertEquals(mApp.getString(R.string.reboot_required), shadowOf(notification()).getContentText());
    }

    @Test
    public void restartLaterCancelsTheCountdown() throws Exception {
        UpdatePackages.serveOffer(Device.PRODUCT, UpdatePackages.NEWER);
        ActivityController<UpdateMainActivity> controller = Robolectric.buildActivity(UpdateMainActivity.class).setup();
        UpdateMainActivity activity = controller.get();
        InstallTest.checkAvailable(activity);
        InstallTest.install(activity, R.string.restart_apply_update_msg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Formatting restart_in_sec with "#" and keeping the text before it gives the title's
        // fixed prefix, so the test passes whatever seconds count is currently shown.
        assertTrue(shadowOf(notification()).getContentTitle().toString().startsWith(mApp.getString(R.string.restart_in_sec, "#").split("#")[0]));

        Intent started;
        // Pops started activity intents one at a time until it finds the one carrying
        // ACTION_START_AUTO_REBOOT.
        while (!SystemUpdateService.ACTION_START_AUTO_REBOOT.equals((started = shadowOf(mApp).getNextStartedActivity()).getAction())) {
            assertNotNull(started);
        }
        // Delivering that intent to the running activity opens the auto_reboot dialog; its
        // positive button is the restart-later choice, after which 11 seconds pass with no reboot.
        controller.newIntent(started);
        fragmentDialog(activity, "auto_reboot").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(powerManager()).getRebootReasons().isEmpty());
    }

    @Test
    public void silentMdmUpdateInstallsTheGivenFileAndReboots() throws Exception {
        // The package is written into the external cache as a real zip, and stepMillis of 100 sets
        // the pace of the engine's progress steps.
        File ota = new File(mApp.getExternalCacheDir(), "mdm.zip");
        UpdatePackages.zip(ota, UpdatePackages.ota(Device.PRODUCT, UpdatePackages.NEWER, UpdatePackages.payload()));
        Device.engine.stepMillis = 100;
        Intent intent = new Intent(mApp, UpdateActivity.class).putExtra("auto", true).putExtra("specificPath", ota.getPath());
        Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        // UpdateActivity does not install by itself; it hands off to UpdateMainActivity, whose
        // start is checked here.
        assertEquals(UpdateMainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        UpdateMainActivity activity = InstallTest.openScreen();
        InstallTest.awaitState(UpdaterState.RUNNING);
        assertTrue(SystemOtaUpdateManager.getInstance().isInMdmMode());
        // In MDM mode the cancel button is INVISIBLE, which keeps its space in the layout, the
        // controller button is GONE and the reboot menu item is hidden. A cancel from the service
        // leaves the state at RUNNING.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancelButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.updateControllerButton).getVisibility());
        assertFalse(select(activity, 0).findItem(R.id.reboot_after_update_menu_item).isVisible());
        Device.service.cancel();
        assertEquals(UpdaterState.RUNNING, SystemOtaUpdateManager.getInstance().getUpdateState());

        // A second launch with the same intent while the install runs only shows the
        // update_running toast; pressing back then shows the background toast.
        Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        assertEquals(mApp.getString(R.string.update_running), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.update_running_background), ShadowToast.getTextOfLatestToast());

        InstallTest.awaitState(UpdaterState.REBOOT_REQUIRED);
        // MDM mode has to end within 10 seconds of REBOOT_REQUIRED; then 11 more seconds give
        // exactly one reboot, with the reason "Ota update", and the given file is left in place.
        Device.idleUntil(() -> !SystemOtaUpdateManager.getInstance().isInMdmMode(), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Collections.singletonList("Ota update"), shadowOf(powerManager()).getRebootReasons());
        assertTrue(ota.exists());
    }

    @Test
    public void bootCompletedWithRunningTagRestoresTheStreamingUpdate() throws Exception {
        UpdatePackages.serveStreamingOffer(Device.PRODUCT, UpdatePackages.NEWER);
        // The running tag is stored before the boot broadcast, so the receiver treats the
        // streaming update as unfinished and posts the continue notification.
        new SystemUpdateCenterPreferences(mApp).setUpdateRunningTag("streaming_ota");
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idleUntil(() -> notification() != null, 5000);
        assertEquals(mApp.getString(R.string.continue_update_notify_msg), shadowOf(notification()).getContentText());

        ActivityController<UpdateMainActivity> first = Robolectric.buildActivity(UpdateMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing yes before the first screen's check has found the update gives a toast ending
        // in "Update not ready."
        assertEquals(mApp.getString(R.string.ask_continue_update_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Update not ready."));
        // The first screen's start-up check ends before it goes: two checks at once would share
        // the downloaded metadata file, and a late one would delete the install's copy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first screen is destroyed only once its header shows the update, so its check cannot
        // overlap the second screen's.
        InstallTest.awaitHeader(first.get(), R.string.system_update_available);
        first.pause().stop().destroy();

        // Back on the screen, the question waits while the start-up check finds the update again.
        UpdateMainActivity activity = InstallTest.openScreen();
        // The continue question reappears, but only after the check has set the header.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        InstallTest.awaitHeader(activity, R.string.system_update_available);
        assertEquals(mApp.getString(R.string.ask_continue_update_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InstallTest.awaitHeader(activity, R.string.restart_apply_update_msg);
        // After the second yes the install reaches the restart header, and the engine was last
        // given the package URL on the server, which shows the update streams rather than
        // downloading a local copy.
        assertEquals(UpdatePackages.url(UpdatePackages.PACKAGE_NAME), Device.engine.lastUrl);
    }

    @Test
    public void restoreIsSkippedWithoutTagOrOnOtherBroadcastsAndCancelClearsTheTag() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first broadcast has no running tag to act on. The second goes straight to the
        // receiver with a locked-boot action, so the single null check on started services covers
        // both broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        new SystemUpdateCenterPreferences(mApp).setUpdateRunningTag("streaming_ota");
        new BootCompletedReceiver().onReceive(mApp, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedService());

        InstallTest.openScreen();
        // Because the tag is still set, opening the screen asks whether to continue; the negative
        // answer clears the tag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SystemUpdateCenterPreferences(mApp).isUpdateRunning());
    }

    @Test
    public void progressViewDialogShowsItsLayoutAndCannotBeCanceled() {
        UpdateMainActivity activity = InstallTest.openScreen();
        ProgressViewDialog.newInstance("title", "message").show(activity.getSupportFragmentManager(), "progress");
        AlertDialog dialog = fragmentDialog(activity, "progress");
        assertTrue(dialog.isShowing());
        // The fragment is not cancelable, so back or an outside touch cannot dismiss it.
        assertFalse(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress")).isCancelable());
        List<View> views = new ArrayList<>();
        collectViews(dialog.getWindow().getDecorView(), views);
        assertTrue(views.stream().anyMatch(view -> view instanceof ProgressBar));
        assertEquals("title", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Only visible TextViews with text count, so empty or hidden template views in the
            // alert layout are ignored and the test can check that exactly the title and message
            // show, in tree order.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        assertEquals(Arrays.asList("title", "message"), texts);
    }

    /**
     * Adds each view before its children (depth-first, pre-order), so the list follows the
     * layout's order on screen, which the title-then-message assertion depends on.
     */
    private static void collectViews(View view, List<View> views) {
        views.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), views);
            }
        }
    }
}
