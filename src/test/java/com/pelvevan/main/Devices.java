/*
 * Shapes the Robolectric environment the app runs in and feeds scan results into the app's own LE
 * scan. allowScan and networkOff set up permissions, Bluetooth and connectivity before launch.
 * advertise delivers a named device to the scan callback the app registered, and idle advances the
 * main looper in small steps. launchReady must come first, because advertise needs a scan callback
 * to already exist.
 */
package com.pelvevan.main;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelvevan.common.CommonUtils;
import com.pelvevan.stubs.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** The units stand in through Robolectric's Bluetooth shadows: the LE scanner's callback gets their results. */
class Devices {

    static final String MAIN_UNIT = "C0:FF:EE:00:00:01";
    static final String REMOTE = "C0:FF:EE:00:00:02";

    /** Launches the app with its permissions granted and Bluetooth on, once the catalog is synced and resume's 0.7 s check is past. */
    static Activity launchReady() throws Exception {
        allowScan();
        Activity activity = AppHost.launch();
        // The main unit URL preference is only written after the catalog sync, so a non-empty
        // value means the firmware list has arrived.
        AppHost.waitFor(() -> !CommonUtils.getPreference(activity, activity.getString(R.string.mainUnitUrl), "").isEmpty());
        // One more second of looper time lets the delayed check after resume run before the test
        // acts.
        idle(1);
        return activity;
    }

    static void allowScan() {
        // The permissions are granted on the application shadow, so the app's runtime checks pass
        // and it goes on to scan without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static void networkOff() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both network types and the active network makes every connectivity query report
        // no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    static BluetoothDevice advertise(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The scan record is a minimal one parsed from three bytes, and RSSI -55 and timestamp 0
        // are fixed values. The app is left to tell devices apart by name and address.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -55, 0);
        // Only the first registered callback gets the result; iterator().next() throws
        // NoSuchElementException when no scan is running.
        scans().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return device;
    }

    static void idle(int seconds) throws InterruptedException {
        // Each step moves the looper clock by 100 ms, so idle(1) runs ten steps covering one
        // second of scheduled work. The 10 ms real sleep per step gives background threads time to
        // post their results back.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
