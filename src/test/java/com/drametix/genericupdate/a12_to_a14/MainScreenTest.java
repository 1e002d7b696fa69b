/*
 * Checks what the main screen shows right after start-up with no offer: the ready header, the
 * display ID and fingerprint that Device reports, a security patch line, the logo, and a hidden
 * start button and compare layout. text reads a TextView's text and is shared with the other test
 * classes.
 */
package com.drametix.genericupdate.a12_to_a14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    @Test
    public void mainScreenOpensWithItsViewsAndTextsFilled() {
        UpdateMainActivity activity = Robolectric.buildActivity(UpdateMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.system_update_ready), text(activity, R.id.systemUpdateTitleTextView));
        assertEquals(Device.DISPLAY_ID, text(activity, R.id.currentVersionText));
        assertEquals(activity.getString(R.string.fingerprint, Device.FINGERPRINT), text(activity, R.id.fingerprintTextView));
        assertTrue(text(activity, R.id.securityPatchTextView).startsWith(activity.getString(R.string.security_patch_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoImageLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.startSystemUpdateButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.UpdateCompareLayout).getVisibility());
    }

    static String text(UpdateMainActivity activity, int id) {
        // The cast requires id to name a TextView in the current layout; an id with no view there
        // makes findViewById return null and this line throw.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
