/*
 * Tests the update check that the options menu starts, by driving UpdateMainActivity under
 * Robolectric against a server whose answers UpdatePackages sets. Each test serves an offer or a
 * broken firmware listing, runs checkFromMenu and compares the header the check ends with against
 * a string resource. checkFromMenu clicks the menu item and idles until the title header shows
 * neither the checking text nor the ready text. Device.boot runs before the activity is built, so
 * each test starts from the same device state.
 */
package com.drametix.genericupdate.a12_to_a14;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    private UpdateMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        mActivity = Robolectric.buildActivity(UpdateMainActivity.class).setup().get();
        // Drains the main looper so the start-up work queued by setup has run before a test serves
        // its offer or clicks the menu.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks through the menu item and returns the header the check ends with. */
    static String checkFromMenu(UpdateMainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.check_update_menu_item);
        String checking = activity.getString(R.string.checking_update);
        String ready = activity.getString(R.string.system_update_ready);
        // Both texts count as not done: the ready header is what the screen shows before any
        // check, so waiting only for the checking text to go could return before the check has
        // begun. The wait is bounded by the 20000 limit given to Device.idleUntil.
        Device.idleUntil(() -> !checking.equals(MainScreenTest.text(activity, R.id.systemUpdateTitleTextView))
                && !ready.equals(MainScreenTest.text(activity, R.id.systemUpdateTitleTextView)), 20000);
        return MainScreenTest.text(activity, R.id.systemUpdateTitleTextView);
    }

    @Test
    public void checkUpdateMenuFindsNonStreamingUpdate() throws Exception {
        UpdatePackages.serveOffer(Device.PRODUCT, UpdatePackages.NEWER);

        assertEquals(mActivity.getString(R.string.system_update_available), checkFromMenu(mActivity));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.startSystemUpdateButton).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.UpdateCompareLayout).getVisibility());
        // The new version shown is the package file name without its ".zip" suffix, e.g. a package
        // named "a.zip" is shown as "a".
        assertEquals(UpdatePackages.PACKAGE_NAME.replace(".zip", ""), MainScreenTest.text(mActivity, R.id.newVersionText));
    }

    @Test
    public void streamingOfferIsCheckedByItsMetadata() throws Exception {
        UpdatePackages.serveStreamingOffer(Device.PRODUCT, UpdatePackages.NEWER);
        assertEquals(mActivity.getString(R.string.system_update_available), checkFromMenu(mActivity));

        // The same streaming offer with the product "OTHER" must read as up to date, so the
        // product is judged from the streamed package's metadata.
        UpdatePackages.serveStreamingOffer("OTHER", UpdatePackages.NEWER);
        assertEquals(mActivity.getString(R.string.system_up_to_date), checkFromMenu(mActivity));

        // A build date 86400 below the device's own makes the streamed build older than the
        // installed one, which also reads as up to date.
        UpdatePackages.serveStreamingOffer(Device.PRODUCT, Device.BUILD_DATE_UTC - 86400);
        assertEquals(mActivity.getString(R.string.system_up_to_date), checkFromMenu(mActivity));
    }

    @Test
    public void upToDateWhenMinimumIsNotMetOrBuildIsOlder() throws Exception {
        String url = UpdatePackages.serve(UpdatePackages.PACKAGE_NAME, UpdatePackages.payload());
        // The first firmwareXml argument is the minimum; one above the device's build date is not
        // met, so even the newer build number is not offered.
        UpdatePackages.serveXml(UpdatePackages.firmwareXml(Device.BUILD_DATE_UTC + 1, UpdatePackages.NEWER_BUILD_NUMBER, url, null));
        assertEquals(mActivity.getString(R.string.system_up_to_date), checkFromMenu(mActivity));

        // Minimum 0 is met, but the build number "20251231" is older, so the check again ends up
        // to date and the start button stays hidden.
        UpdatePackages.serveXml(UpdatePackages.firmwareXml(0, "20251231", url, null));
        assertEquals(mActivity.getString(R.string.system_up_to_date), checkFromMenu(mActivity));
        assertEquals(View.GONE, mActivity.findViewById(R.id.startSystemUpdateButton).getVisibility());
    }

    @Test
    public void serverErrorsAreReported() throws Exception {
        // Truncated XML, an entry without a URL, and a Minimum padded with spaces must each be
        // reported as an invalid server answer, not as up to date.
        UpdatePackages.serveXml("<Firmwares><Firmware><Minimum>0</Minimum>");
        assertEquals(mActivity.getString(R.string.update_server_invalid), checkFromMenu(mActivity));

        UpdatePackages.serveXml("<Firmwares><Firmware><Minimum>0</Minimum><BuildNumber>20260720</BuildNumber></Firmware></Firmwares>");
        assertEquals(mActivity.getString(R.string.update_server_invalid), checkFromMenu(mActivity));

        UpdatePackages.serveXml("<Firmwares><Firmware><Minimum> 0 </Minimum><BuildNumber>20260720</BuildNumber>"
                + "<URL>http://127.0.0.1/x.zip</URL></Firmware></Firmwares>");
        assertEquals(mActivity.getString(R.string.update_server_invalid), checkFromMenu(mActivity));

        // The finally block restarts the server even when the assertion fails, so later tests in
        // the same run can still reach it.
        UpdateServerStandIn.stop();
        try {
            assertEquals(mActivity.getString(R.string.cannot_connect_server), checkFromMenu(mActivity));
        } finally {
            UpdateServerStandIn.start();
        }
    }

    @Test
    public void noNetworkIsReportedExceptOnTheStartUpCheck() throws Exception {
        UpdatePackages.serveOffer(Device.PRODUCT, UpdatePackages.NEWER);
        // Device.setNetwork(-1) followed by a one-second idle leaves the header on the ready text,
        // so the start-up check shows no error, while a check from the menu reports no internet
        // connection.
        Device.setNetwork(-1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(mActivity.getString(R.string.system_update_ready), MainScreenTest.text(mActivity, R.id.systemUpdateTitleTextView));

        assertEquals(mActivity.getString(R.string.no_internet_connection), checkFromMenu(mActivity));
    }
}
