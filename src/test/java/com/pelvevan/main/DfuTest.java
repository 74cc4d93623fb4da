/*
 * Drives MainActivity's firmware update path end to end against the HTTP server behind AppHost.
 * Finding the main unit and tapping update downloads the stored firmware file, starts DfuService
 * and shows the uploading dialog. Broadcasts in the service's format then drive that dialog to the
 * success or error dialog. The server's log history records the outcome, and logged() reads it in
 * arrival order.
 */
package com.pelvevan.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.pelvevan.common.CommonUtils;
import com.pelvevan.dfu.dfu.DfuService;
import com.pelvevan.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {

    @After
    public void close() {
        // Closes the app and the server after every test, so each test starts from a fresh launch.
        AppHost.close();
    }

    /** What the DFU service would broadcast for the device it updates. */
    static void broadcast(String action, int data) {
        // Always addressed to the main unit, the device the app listens for. data carries either a
        // percentage or a library marker, depending on the action.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action)
                .putExtra(DfuService.EXTRA_DEVICE_ADDRESS, Devices.MAIN_UNIT).putExtra(DfuService.EXTRA_DATA, data));
    }

    static Dialog dialogWith(int viewId) throws InterruptedException {
        // Polls until the newest dialog is showing and contains the view, because dialogs appear
        // only after asynchronous downloads and broadcasts.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Repeated as an assertion, so a wait that ends without the dialog fails here instead of
        // later on a null view.
        assertTrue(dialog.isShowing() && dialog.findViewById(viewId) != null);
        return dialog;
    }

    /** Main unit found, its URL stored, "update firmware" tapped: returns once the uploading dialog shows. */
    static Activity uploading() throws Exception {
        Activity activity = Devices.launchReady();
        Devices.advertise("pelvevan", Devices.MAIN_UNIT);
        activity.findViewById(R.id.mainScreen_tv_updateFirmware).performClick();
        // The percent view identifies the uploading dialog among the app's dialogs.
        dialogWith(R.id.dialogUploading_tv_percent);
        return activity;
    }

    static String logged() throws Exception {
        List<JsonObject> logHistory = AppHost.server().logHistory;
        AppHost.waitFor(() -> !logHistory.isEmpty());
        // Removing the head entry means successive calls read the statuses in the order they were
        // logged.
        return logHistory.remove(0).get("status").getAsString();
    }

    @Test
    public void updateDownloadsTheFileStartsDfuShowsProgressAndCompletion() throws Exception {
        Activity activity = uploading();
        File firmware = new File(activity.getFilesDir(), "devicedfu.zip");
        // The downloaded file must match, byte for byte, the default main unit firmware that the
        // catalog sync stored as the main unit URL.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/main_unit_2_1.zip").toPath()), Files.readAllBytes(firmware.toPath()));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(Devices.MAIN_UNIT, service.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        assertEquals(firmware.getPath(), service.getStringExtra(DfuService.EXTRA_FILE_PATH));
        // The update also needs the "dfu" notification channel to exist.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("dfu"));

        // A progress broadcast of 42 must show as "42%" in the uploading dialog after a second of
        // looper time.
        broadcast(DfuService.BROADCAST_PROGRESS, 42);
        Devices.idle(1);
        assertEquals("42%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogUploading_tv_percent)).getText().toString());

        // The completion marker replaces the uploading dialog with the success dialog and produces
        // a "Success" log entry.
        broadcast(DfuService.BROADCAST_PROGRESS, DfuService.PROGRESS_COMPLETED);
        dialogWith(R.id.dialogSuccess_tv_ok);
        assertEquals("Success", logged());
    }

    @Test
    public void dfuErrorShowsErrorDialogAndLogsFailed() throws Exception {
        uploading();
        // A disconnect error leads to the error dialog titled "Error" and a "Failed" log entry.
        broadcast(DfuService.BROADCAST_ERROR, DfuService.ERROR_DEVICE_DISCONNECTED);
        Dialog dialog = dialogWith(R.id.dialogError_tv_errorName);
        assertEquals("Error", MainScreenTest.errorName(dialog));
        assertEquals("Failed", logged());
    }

    @Test
    public void cancelAbortIsHeardOnTheLibrarysBroadcastManager() throws Exception {
        uploading();
        final List<Integer> actions = new ArrayList<>();
        // Registered after uploading(), so it only records actions sent once the cancel button is
        // tapped.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuService.BROADCAST_ACTION));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogUploading_tv_cancel).performClick();
        Devices.idle(1);
        // Cancel must send ACTION_ABORT over the DFU library's local broadcast channel and also
        // close the dialog.
        assertEquals(DfuService.ACTION_ABORT, (int) actions.get(0));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void failedDownloadShowsErrorDialogAndStartsNoDfu() throws Exception {
        Activity activity = Devices.launchReady();
        Devices.advertise("pelvevan", Devices.MAIN_UNIT);
        // Points the stored main unit URL at a file the server is not expected to serve, so the
        // download fails.
        CommonUtils.savePreference(activity, activity.getString(R.string.mainUnitUrl), AppHost.server().baseUrl() + "files/missing.zip");
        activity.findViewById(R.id.mainScreen_tv_updateFirmware).performClick();

        dialogWith(R.id.dialogError_tv_errorName);
        // A failed download must stop before any service is started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void noStoredUrlShowsFirmwareFileMissing() throws Exception {
        Activity activity = Devices.launchReady();
        // With the remote URL cleared and the remote tab selected, the update button finds no file
        // and shows a toast instead of downloading.
        CommonUtils.savePreference(activity, activity.getString(R.string.remoteUrl), "");
        activity.findViewById(R.id.mainScreen_tv_updateRemort).performClick();
        activity.findViewById(R.id.mainScreen_tv_updateFirmware).performClick();
        assertEquals(activity.getString(R.string.strFirmwareFileMissing), ShadowToast.getTextOfLatestToast());
    }
}
