/*
 * Checks MainActivity's first screen and how it reacts to the phone's state: the initial tab and
 * step layout, tab switching, and the error dialogs for a missing network, location or Bluetooth.
 * Each state test checks both the dialog and whether an LE scan is registered, since a scan only
 * appears once every requirement holds. The requirement is then restored through a shadow change
 * plus the matching broadcast, and the test expects the dialog to close and a single scan to
 * start.
 */
package com.pelvevan.main;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void close() {
        AppHost.close();
    }

    static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    static int resId(android.graphics.drawable.Drawable drawable) {
        // Robolectric records which resource a drawable was created from, which lets tests compare
        // backgrounds and pictures by resource id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was ever shown or when the latest one has been dismissed.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static String errorName(Dialog dialog) {
        // The error dialogs all show their title in this one view, so one helper reads every one
        // of them.
        return ((TextView) dialog.findViewById(R.id.dialogError_tv_errorName)).getText().toString();
    }

    @Test
    public void startShowsTabsAndStep1WithStep2DimmedAndNoActionBar() throws Exception {
        Activity activity = AppHost.launch();

        // The support action bar exists but must be hidden.
        assertFalse(((AppCompatActivity) activity).getSupportActionBar().isShowing());
        assertEquals("Main unit", text(activity, R.id.mainScreen_tv_updateMainUnit).getText().toString());
        assertEquals("Remote", text(activity, R.id.mainScreen_tv_updateRemort).getText().toString());
        assertEquals(activity.getString(R.string.strStep1UpdateMainUnitMsg2), text(activity, R.id.mainScreen_tv_step1Msg2).getText().toString());
        // Step 2 starts dimmed at alpha 0.1, with the update controls gone and the change-version
        // button disabled until a unit is found.
        assertEquals(0.1f, activity.findViewById(R.id.mainScreen_rel_setp2).getAlpha(), 0.001f);
        assertEquals(View.GONE, activity.findViewById(R.id.mainScreen_linear_updateFirmware).getVisibility());
        assertFalse(activity.findViewById(R.id.mainScreen_tv_changeFirmwareVersion).isEnabled());
    }

    @Test
    public void tabClicksRestyleTabsAndSwapPictureAndMessage() throws Exception {
        Activity activity = AppHost.launch();
        TextView mainUnitTab = text(activity, R.id.mainScreen_tv_updateMainUnit);
        TextView remoteTab = text(activity, R.id.mainScreen_tv_updateRemort);
        ImageView picture = (ImageView) activity.findViewById(R.id.mainScreen_img_mainUnit);
        int black = activity.getResources().getColor(R.color.black);
        int gray = activity.getResources().getColor(R.color.txtLiteGray);

        // The selected tab gets the yellow background and black text, and the other tab gets the
        // gray background and light gray text. The picture and the step 1 message switch to the
        // selected unit.
        remoteTab.performClick();
        assertEquals(R.drawable.background_yellow, resId(remoteTab.getBackground()));
        assertEquals(R.drawable.background_gray, resId(mainUnitTab.getBackground()));
        assertEquals(black, remoteTab.getCurrentTextColor());
        assertEquals(gray, mainUnitTab.getCurrentTextColor());
        assertEquals(R.drawable.icon_remote, resId(picture.getDrawable()));
        assertEquals(activity.getString(R.string.strStep1UpdateRemortMsg2), text(activity, R.id.mainScreen_tv_step1Msg2).getText().toString());

        mainUnitTab.performClick();
        assertEquals(R.drawable.background_yellow, resId(mainUnitTab.getBackground()));
        assertEquals(R.drawable.background_gray, resId(remoteTab.getBackground()));
        assertEquals(black, mainUnitTab.getCurrentTextColor());
        assertEquals(R.drawable.icon_mainunit, resId(picture.getDrawable()));
        assertEquals(activity.getString(R.string.strStep1UpdateMainUnitMsg2), text(activity, R.id.mainScreen_tv_step1Msg2).getText().toString());
    }

    @Test
    public void noNetworkAtStartShowsNoInternetDialogUntilTheNetworkIsBack() throws Exception {
        // The network is cut before launch, while permissions and Bluetooth are granted, so the
        // network is the only missing requirement.
        Devices.networkOff();
        Devices.allowScan();
        Activity activity = AppHost.launch();
        Dialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.strErrNoInternet), errorName(dialog));
        // The dialog's OK button must open the Wi-Fi settings screen.
        dialog.findViewById(R.id.dialogError_tv_ok).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Devices.scans().isEmpty());

        // A connected Wi-Fi network is installed as both the Wi-Fi entry and the active network,
        // then announced with the connectivity broadcast.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A finished catalog sync is the sign that the app noticed the network; by then the dialog
        // must be closed and one scan registered.
        assertTrue(AppHost.waitFor(() -> !FirmwareTest.preference(activity, R.string.mainUnitUrl).isEmpty()));
        assertFalse(dialog.isShowing());
        assertEquals(1, Devices.scans().size());
    }

    @Test
    public void locationOffShowsLocationDialogAndNoScanUntilItIsOn() throws Exception {
        Devices.allowScan();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off, and that alone must bring up the location dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = AppHost.launch();
        Dialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.strErrLocationOff), errorName(dialog));
        assertTrue(Devices.scans().isEmpty());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is restored through the providers-changed broadcast, which the app must react
        // to.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Devices.idle(1);
        assertFalse(dialog.isShowing());
        assertEquals(1, Devices.scans().size());
    }

    @Test
    public void bluetoothOffShowsBluetoothDialogAndStopsTheScanUntilItIsOn() throws Exception {
        Devices.allowScan();
        Activity activity = AppHost.launch();
        assertEquals(1, Devices.scans().size());
        // The shadow change together with the state-changed broadcast carrying STATE_OFF is how
        // the app learns that Bluetooth went off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.strErrBluetoothOff), errorName(dialog));
        dialog.findViewById(R.id.dialogError_tv_ok).performClick();
        // OK opens Bluetooth settings for a result and closes the dialog, and no scan is left
        // registered.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(dialog.isShowing());
        assertTrue(Devices.scans().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is restored through the same broadcast with STATE_ON, after which exactly one
        // scan must be registered again.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Devices.idle(1);
        assertEquals(1, Devices.scans().size());
    }
}
