/*
 * Checks how MainActivity's scan reveals and hides step 2. A device with an accepted name reveals
 * step 2 along with the selected firmware version for the current tab. Other names, a unit that
 * goes unseen for a while, or a lost network hide step 2 again. Permissions are requested before
 * any scan is started.
 */
package com.pelvevan.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.pelvevan.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @After
    public void close() {
        AppHost.close();
    }

    /**
     * At start the panel sits at alpha 0.1 with the update controls gone, so both conditions are
     * needed to count step 2 as shown.
     */
    static boolean step2Shown(Activity activity) {
        return activity.findViewById(R.id.mainScreen_rel_setp2).getAlpha() == 1.0f
                && activity.findViewById(R.id.mainScreen_linear_updateFirmware).getVisibility() == View.VISIBLE;
    }

    static String version(Activity activity) {
        return MainScreenTest.text(activity, R.id.mainScreen_tv_version).getText().toString();
    }

    @Test
    public void scanFindsMainUnitAndRemoteAndStep2ShowsTheirSelectedFirmware() throws Exception {
        Activity activity = Devices.launchReady();
        // Exactly one LE scan is registered once the app is ready.
        assertEquals(1, Devices.scans().size());

        Devices.advertise("Pelvevan Lite", Devices.MAIN_UNIT);
        assertTrue(step2Shown(activity));
        // The version shown is the catalog's default firmware for the main unit.
        assertEquals("Main unit Version 2.1", version(activity));

        activity.findViewById(R.id.mainScreen_tv_updateRemort).performClick();
        // Switching to the remote tab hides step 2 even though the main unit was just seen, until
        // a remote advertises.
        assertTrue(!step2Shown(activity));
        // The remote's name is advertised in upper case, so the name match must ignore case.
        Devices.advertise(activity.getString(R.string.pelvevan_remot).toUpperCase(), Devices.REMOTE);
        assertTrue(step2Shown(activity));
        assertEquals("Remote Version 1.4", version(activity));
    }

    @Test
    public void deviceNotNamedPelvevanIsIgnored() throws Exception {
        Activity activity = Devices.launchReady();
        // The word appears in this name but not at its start, and the device must not be taken as
        // a unit.
        Devices.advertise("Speaker pelvevan", Devices.MAIN_UNIT);
        assertTrue(!step2Shown(activity));
    }

    @Test
    public void unitUnseenForFiveChecksIsOutOfRangeAndStep2Hides() throws Exception {
        Activity activity = Devices.launchReady();
        Devices.advertise("pelvevan", Devices.MAIN_UNIT);
        // Eight seconds without another advertisement still leaves step 2 shown; four seconds more
        // and it is gone.
        Devices.idle(8);
        assertTrue(step2Shown(activity));

        Devices.idle(4);
        assertTrue(!step2Shown(activity));
    }

    @Test
    public void networkLostDropsTheUnitsAndStopsTheScan() throws Exception {
        Activity activity = Devices.launchReady();
        Devices.advertise("pelvevan", Devices.MAIN_UNIT);
        assertTrue(step2Shown(activity));

        Devices.networkOff();
        // The connectivity broadcast makes the app re-check the network, drop the found unit and
        // stop its LE scan.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Devices.idle(1);
        assertTrue(!step2Shown(activity));
        assertTrue(Devices.scans().isEmpty());
    }

    @Test
    public void missingPermissionsAreRequestedBeforeAnyScanAndNotAgainOnceDenied() throws Exception {
        // Launched without allowScan, so none of the four permissions is granted, and all of them
        // are requested in one prompt.
        Activity activity = AppHost.launch();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(Devices.scans().isEmpty());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Denying them all leaves that same request as the last one, so no second prompt follows.
        assertTrue(request == shadowOf(activity).getLastRequestedPermission());
    }
}
