/*
 * Checks how MainActivity stores and changes firmware choices. The catalog sync writes each unit's
 * default file URL and id into preferences. UpdateFirmwareActivity lets the user pick another
 * firmware, whose version label, id and URL are then shown and stored. The chooser is built from
 * the intent MainActivity asked to start, and its result is fed back with receiveResult, which
 * repeats the real round trip by hand.
 */
package com.pelvevan.main;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.pelvevan.common.CommonUtils;
import com.pelvevan.model.FirmwareItem;
import com.pelvevan.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @After
    public void close() {
        AppHost.close();
    }

    static String preference(Activity activity, int key) {
        // Returns an empty string when the key was never written, so tests can check that nothing
        // is stored.
        return CommonUtils.getPreference(activity, activity.getString(key), "");
    }

    static boolean checked(ListView list, int position) {
        // Inflates a fresh row for the position and reports whether its tick image is visible,
        // which reflects the adapter's current selection.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.item_img_yes).getVisibility() == View.VISIBLE;
    }

    /** The main unit found, "change firmware version" tapped: the chooser's intent. */
    static Intent changeRequest(Activity activity) {
        Devices.advertise("pelvevan", Devices.MAIN_UNIT);
        activity.findViewById(R.id.mainScreen_tv_changeFirmwareVersion).performClick();
        // The button starts the chooser for a result, so the intent is taken from the for-result
        // queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void catalogSyncStoresTheDefaultRemoteAndMainUnitFileUrlsAndIds() throws Exception {
        Activity activity = Devices.launchReady();
        String files = AppHost.server().baseUrl() + "files/";
        // Each stored URL is the server's base URL plus the default firmware's file, and each id
        // is the catalog id of that entry.
        assertEquals(files + "remote_1_4.zip", preference(activity, R.string.remoteUrl));
        assertEquals("21", preference(activity, R.string.remoteId));
        assertEquals(files + "main_unit_2_1.zip", preference(activity, R.string.mainUnitUrl));
        assertEquals("12", preference(activity, R.string.mainUnitId));
    }

    @Test
    public void catalogWithNoDefaultForAUnitStoresNoFileForItAndKeepsRunning() throws Exception {
        JsonArray firmwares = AppHost.server().catalog.getAsJsonArray("firmwares");
        // Entries 2 and then 1 of the shared catalog lose their default mark, with one launch
        // each. The finally block restores the mark and closes the app, so later launches and
        // tests see the original catalog.
        for (int unit : new int[]{2, 1}) {
            firmwares.get(unit).getAsJsonObject().addProperty("default_fw", "0");
            try {
                MainActivity activity = (MainActivity) AppHost.launch();
                // remoteFirmwares is set once the catalog is parsed; the extra second lets the
                // preference writes finish.
                AppHost.waitFor(() -> activity.remoteFirmwares != null);
                Devices.idle(1);
                // With entry 2 unmarked, neither id is stored. With entry 1 unmarked, the remote
                // keeps "21" while the main unit id stays empty.
                assertEquals(unit == 1 ? "21" : "", preference(activity, R.string.remoteId));
                assertEquals("", preference(activity, R.string.mainUnitId));
            } finally {
                firmwares.get(unit).getAsJsonObject().addProperty("default_fw", "1");
                AppHost.close();
            }
        }
    }

    @Test
    public void chooserMovesTheCheckAndItsChoiceIsShownAndItsFileStored() throws Exception {
        Activity activity = Devices.launchReady();
        Intent request = changeRequest(activity);
        assertEquals(UpdateFirmwareActivity.class.getName(), request.getComponent().getClassName());
        // The main unit tab is the one open, so the request carries the main unit flag as true.
        assertTrue(request.getBooleanExtra(activity.getString(R.string.mainUnit), false));

        Activity chooser = Robolectric.buildActivity(UpdateFirmwareActivity.class, request).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.updateFirmware_list_firmware);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Two main unit firmwares are listed, and the current default, row 1, starts ticked.
        assertTrue(!checked(list, 0) && checked(list, 1));
        // Tapping a row's main area moves the tick to that row.
        adapter.getView(0, null, list).findViewById(R.id.item_relative_main).performClick();
        assertTrue(checked(list, 0) && !checked(list, 1));

        chooser.findViewById(R.id.updateFirmware_tv_done).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The result carries the tapped firmware, whose id is "11".
        assertEquals("11", ((FirmwareItem) result.getSerializableExtra(activity.getString(R.string.model))).getId());

        // Feeding the result back updates the version label at once, while the stored id and URL
        // change asynchronously, hence the wait.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Main unit Version 2.0", DiscoveryTest.version(activity));
        AppHost.waitFor(() -> preference(activity, R.string.mainUnitId).equals("11"));
        assertEquals(AppHost.server().baseUrl() + "files/main_unit_2_0.zip", preference(activity, R.string.mainUnitUrl));
    }

    @Test
    public void confirmingWithNoRowTappedClosesWithNoResult() throws Exception {
        // No row is tapped, so nothing is selected even though the default row shows its tick.
        Intent request = changeRequest(Devices.launchReady());
        Activity chooser = Robolectric.buildActivity(UpdateFirmwareActivity.class, request).setup().get();

        chooser.findViewById(R.id.updateFirmware_tv_done).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    @Test
    public void changeWithNoFirmwareListShowsFirmwareFileMissing() throws Exception {
        Devices.networkOff();
        Devices.allowScan();
        Activity activity = AppHost.launch();
        // With the network off, the catalog never loads. This broadcast and a second of idling
        // must leave a scan running, or advertise would find no callback.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Devices.idle(1);
        Devices.advertise("pelvevan", Devices.MAIN_UNIT);

        activity.findViewById(R.id.mainScreen_tv_changeFirmwareVersion).performClick();
        // Without a firmware list, the change button shows a toast and starts nothing.
        assertEquals(activity.getString(R.string.strFirmwareFileMissing), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
