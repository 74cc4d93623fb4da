/*
 * Drives a firmware-update screen for two kinds of Bluetooth LE devices, a main unit and a remote:
 * it fetches a signed firmware catalogue from the server, scans for devices through BleScanner,
 * downloads the chosen firmware zip to app-private storage and flashes it with the Nordic DFU
 * library. isUpdatingMainUnit selects which target every step acts on. mainUnitReady and
 * remoteReady are set by scan callbacks and cleared by out-of-range, Bluetooth-off, network-loss
 * and post-update events, and they gate the step-2 controls through updateVersionViews. Server
 * requests are chained: the list response picks default firmwares, then the remote file entry is
 * fetched, then the main-unit entry, and the returned filenames are stored as preferences that the
 * update button later reads as download URLs. A broadcast receiver and a DFU progress listener are
 * registered in onResume and removed in onPause, and they react to Bluetooth, connectivity,
 * location and update events.
 */
package com.pelvevan.main;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.common.ApiClient;
import com.pelvevan.common.BleScanner;
import com.pelvevan.common.CommonUtils;
import com.pelvevan.common.DeviceType;
import com.pelvevan.common.ScanListener;
import com.pelvevan.dfu.dfu.DfuService;
import com.pelvevan.model.ActionRequest;
import com.pelvevan.model.BluetoothSession;
import com.pelvevan.model.DeviceUpdateRequest;
import com.pelvevan.model.FirmwareItem;
import com.pelvevan.model.FirmwareResponse;
import com.pelvevan.model.SessionRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as click handler for its own views and as ScanListener for BleScanner, so scan results
 * arrive in onDeviceDiscovered and onDeviceOutOfRange.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ScanListener {


    private TextView updateMainUnitView, updateRemoteView, changeVersionView, step1MessageView, updateFirmwareView;
    private TextView versionView;
    private ImageView mainUnitImageView;
    private RelativeLayout step2Layout;
    LinearLayout firmwareLayout;

    Context context;
    /**
     * Selects the target for every step: true means main unit, false means remote. onClick flips
     * it, and the download, DFU start, log history, success handling and the onResume timeout all
     * read it.
     */
    boolean isUpdatingMainUnit = true;
    String logTag = getClass().getSimpleName();
    /**
     * Request codes matched in onActivityResult. The permission request uses the literal 2
     * instead, which is checked in onRequestPermissionsResult.
     */
    private final int locationRequestCode = 102;
    private final int bluetoothRequestCode = 103;
    private final int firmwareSelectRequestCode = 104;
    /**
     * Set true only by onDeviceDiscovered. Cleared on out-of-range, Bluetooth off, network loss, a
     * finished update and the onResume timeout. updateVersionViews shows step 2 only when the flag
     * for the selected target is set.
     */
    boolean mainUnitReady = false, remoteReady = false;
    /**
     * Set by DFU progress callbacks and reset in onResume. The delayed check in onResume uses it
     * to tell whether a DFU reported progress again within 700 ms.
     */
    boolean dfuInProgress = false;

    /**
     * Checked one by one in requestPermissions so that only ungranted ones are requested.
     * checkAllPermissions tests the same four by hand, so a change here must be made there as
     * well.
     */
    String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    ProgressDialog progressDialog;
    private BleScanner bleScanner;
    /**
     * Latest session seen for each device type, replaced on every discovery. startDfu and
     * sendLogHistory use whichever one matches isUpdatingMainUnit, so both need a discovery to
     * have happened first.
     */
    BluetoothSession mainUnitDevice, remoteDevice;
    /**
     * A single fixed file in app-private storage, set in initViews. The download task writes it,
     * startDfu reads it and deleteFirmwareFile removes it, so only one firmware can be staged at a
     * time.
     */
    String firmwarePath;


    Dialog wifiErrorDialog;
    /**
     * Points at the percent label of the current upload dialog. It is replaced each time
     * showUploadingDialog runs and is null-checked by the progress callback, because progress can
     * arrive before any dialog exists.
     */
    TextView percentView = null;

    Dialog bluetoothErrorDialog = null, locationErrorDialog = null;
    Dialog uploadDialog;
    /**
     * Set from the server's default entries in fetchFirmwareList and overridden by the user's
     * choice in onActivityResult.
     */
    FirmwareItem selectedRemoteFirmware, selectedMainUnitFirmware;
    /**
     * Rebuilt on each successful list fetch. They stay null until then, which onClick treats as no
     * firmware available.
     */
    List<FirmwareItem> remoteFirmwares, mainUnitFirmwares;


    /**
     * Handles Bluetooth, connectivity and location broadcasts. Branches that fully handle their
     * event return early. Bluetooth turning on with a network present, and location turning on,
     * fall through to checkBluetoothAndScan at the end.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents without an action, so the comparisons below never see a null action.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // bluetooth status
                    Log.e(logTag, "ACTION_STATE_CHANGED");
                    // The default of -1 means a missing extra matches neither STATE_OFF nor
                    // STATE_ON and reaches the final return.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                        //Bluetooth are disabled
                        Log.e(logTag, "Bluetooth off");
                        // Bluetooth off drops both devices: readiness is cleared, any upload
                        // dialog is closed, scanning stops and both sessions go to removeDevice,
                        // and then step 2 is hidden.
                        mainUnitReady = false;
                        remoteReady = false;

                        if (uploadDialog != null && uploadDialog.isShowing()) {
                            uploadDialog.dismiss();
                        }

                        showBluetoothOffDialog();
                        if (bleScanner != null) {
                            bleScanner.stopScanning();
                            bleScanner.removeDevice(mainUnitDevice);
                            bleScanner.removeDevice(remoteDevice);
                        }
                        updateVersionViews(mainUnitReady, remoteReady);
                        return;

                    } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                        //Bluetooth are enabled
                        Log.e(logTag, "Bluetooth on");
                        if (bluetoothErrorDialog != null && bluetoothErrorDialog.isShowing()) {
                            bluetoothErrorDialog.dismiss();
                        }

                        // With Bluetooth back on but no network, the network dialog is shown and
                        // scanning is skipped, because both the catalogue and the download need
                        // the server.
                        if (!CommonUtils.isNetworkAvailable(context)) {
                            showErrorDialog(getString(R.string.strErrNoInternet),
                                    getString(R.string.strErrNoInternetDesc), R.drawable.icon_wifi);
                            return;
                        }

                    } else {
                        // Intermediate states such as turning on or turning off are ignored.
                        return;
                    }
                } else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.e(logTag, "CONNECTIVITY_CHANGE");
                    // network status
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    // When the network returns, the catalogue is refetched only if the network
                    // error dialog was showing. The scan flow restarts either way.
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        //network is connected
                        Log.e(logTag, "wifi on");
                        if (wifiErrorDialog != null && wifiErrorDialog.isShowing()) {
                            wifiErrorDialog.dismiss();
                            fetchFirmwareList();
                        }
                        // startScanFlow rechecks permissions and location before it scans, so this
                        // branch returns instead of falling through to checkBluetoothAndScan.
                        startScanFlow();
                        return;
                    } else {
                        //network is not connected
                        mainUnitReady = false;
                        remoteReady = false;

                        if (bleScanner != null) {
                            bleScanner.stopScanning();
                            bleScanner.removeDevice(mainUnitDevice);
                            bleScanner.removeDevice(remoteDevice);
                        }
                        updateVersionViews(mainUnitReady, remoteReady);
                        return;
                    }
                } else if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {

                    Log.e(logTag, "Location enable or disable:");

                    // On API 23 and later, isLocationEnabled has already shown the location dialog
                    // when it returns false. This call shows the same Dialog instance again.
                    if (!isLocationEnabled()) {
                        Log.e(logTag, "location disable");
                        showLocationOffDialog();
                        return;
                    } else {
                        Log.e(logTag, "location enable");
                        // When location comes back, the dialog is dismissed and the flow falls
                        // through to scanning.
                        if (locationErrorDialog != null) {
                            locationErrorDialog.dismiss();
                        }
                    }

                } else {
                    return;
                }

                // Reached only when Bluetooth turns on while a network is available, and when
                // location turns on.
                checkBluetoothAndScan();
            }

        }
    };

    /**
     * AsyncTask that downloads one firmware zip to firmwarePath off the main thread. Back on the
     * main thread it either reports failure, or opens the upload dialog and starts DFU on the
     * device that matches isUpdatingMainUnit. Success is carried in downloadResult because
     * doInBackground always returns null.
     */
    class FirmwareDownloadTask extends AsyncTask {

        /**
         * Holds "true" or "false" once the background work ends. onDownloadComplete reads this
         * field rather than its result argument.
         */
        String downloadResult = "";

        /**
         * Only urls[0] is used. The connection opened here supplies the content length, and the
         * bytes are then read through url.openStream, which is a separate request. Progress is a
         * whole percent: with fileLength 2048, after two 1024-byte reads total is 2048 and
         * progress is "100".
         */
        protected String downloadFile(String... urls) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream());

                // Overwrites any file left from an earlier download.
                output = new FileOutputStream(firmwarePath);

                // Reads in chunks of up to 1024 bytes. A read can return fewer, so only count
                // bytes are written each time.
                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    String progress = (int) ((total * 100) / fileLength) + "";
                    publishProgress(new String[]{progress});
                    output.write(data, 0, count);
                }

                // closing streams
                output.close();
                input.close();
                downloadResult = "true";
            } catch (Exception e) {
                downloadResult = "false";
                // close what the failed download left open
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }
            // The result is always null; the outcome travels through downloadResult.
            return null;
        }

        /**
         * Progress values are published but not shown. The progress dialog only shows a wait
         * message.
         */
        protected void onDownloadProgress(String... progress) {
        }

        /**
         * Runs on the main thread after the download. The progress dialog is closed first in both
         * outcomes.
         */
        protected void onDownloadComplete(String result) {
            Log.e(logTag, "download completed isUpdateMainUnit " + isUpdatingMainUnit);
            dismissProgressDialog();

            // On failure the partial file is deleted, which also reschedules the out-of-range
            // check, and then an error dialog is shown.
            if (!"true".equals(downloadResult)) {
                deleteFirmwareFile();
                showInfoDialog(getString(R.string.strError), getString(R.string.strErrorFirmwareUpload), R.drawable.icon_no);
                return;
            }

            // On success the out-of-range check is stopped before DFU starts. deleteFirmwareFile
            // schedules it again when the update completes, fails or is cancelled.
            if (bleScanner != null) bleScanner.stopOutrangeCheck();

            showUploadingDialog();
            // The target session is chosen when the download finishes, not when it starts, so
            // switching tabs during the download changes which device is flashed.
            startDfu(isUpdatingMainUnit ? mainUnitDevice : remoteDevice);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The varargs array from execute arrives as Object[]. The cast holds because onClick
            // passes a String[].
            return downloadFile((String[]) objects);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress is always given a String[], so this cast holds.
            onDownloadProgress((String[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadComplete((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(logTag, "onPreExecute");
        }
    }

    /**
     * Reuses one Dialog instance: it is dismissed if visible, created once, then gets its content
     * and handlers again before it is shown. It is not cancelable, so it closes through its
     * button, which opens location settings and resumes the flow via onActivityResult with
     * locationRequestCode, or through the receiver when location turns on.
     */
    private void showLocationOffDialog() {
        if (locationErrorDialog != null && locationErrorDialog.isShowing()) {
            locationErrorDialog.dismiss();
        }

        if (locationErrorDialog == null) {
            locationErrorDialog = new Dialog(context);
        }
        // setContentView replaces the view tree on every call, so the views below are looked up
        // after show and rebound each time.
        locationErrorDialog.setContentView(R.layout.dialog_error);
        locationErrorDialog.setCancelable(false);
        locationErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        locationErrorDialog.show();

        final TextView okView = locationErrorDialog.findViewById(R.id.dialogError_tv_ok);
        TextView errorName = locationErrorDialog.findViewById(R.id.dialogError_tv_errorName);
        TextView errorDesc = locationErrorDialog.findViewById(R.id.dialogError_tv_errorDesc);
        ImageView icon = locationErrorDialog.findViewById(R.id.dialogError_img_error);

        icon.setImageResource(R.drawable.ic_location_black);
        errorDesc.setText(getString(R.string.strErrLocationffDesc));
        errorName.setText(getString(R.string.strErrLocationOff));

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, locationRequestCode);
                locationErrorDialog.dismiss();
            }
        });
    }

    /**
     * Called after every failed download and at every end of a DFU (complete, error, user cancel).
     * Besides removing the staged zip, it schedules the scanner's out-of-range check again,
     * reversing stopOutrangeCheck from the download task.
     */
    private void deleteFirmwareFile() {
        File file = new File(firmwarePath);
        if (file.exists()) {
            file.delete();
        }

        if (bleScanner != null) {
            bleScanner.scheduleOutrangeCheck();
        }
    }


    /**
     * Shows the network error in the shared wifiErrorDialog. Its button opens Wi-Fi settings but
     * does not close the dialog. The receiver closes it when connectivity returns, and a visible
     * dialog is what makes the receiver refetch the firmware list.
     */
    private void showErrorDialog(String errorName, String errorDesc, int icon) {

        if (wifiErrorDialog != null && wifiErrorDialog.isShowing()) {
            wifiErrorDialog.dismiss();
        }

        if (wifiErrorDialog == null) {
            wifiErrorDialog = new Dialog(context);
        }
        wifiErrorDialog.setContentView(R.layout.dialog_error);
        wifiErrorDialog.setCancelable(false);
        wifiErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wifiErrorDialog.show();

        final TextView okView = wifiErrorDialog.findViewById(R.id.dialogError_tv_ok);
        TextView errorView = wifiErrorDialog.findViewById(R.id.dialogError_tv_errorName);
        TextView errorDescView = wifiErrorDialog.findViewById(R.id.dialogError_tv_errorDesc);
        ImageView iconView = wifiErrorDialog.findViewById(R.id.dialogError_img_error);
        iconView.setImageResource(icon);
        errorDescView.setText(errorDesc);
        errorView.setText(errorName);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

    }

    /**
     * Highlights the selected target's tab in yellow and bold, greys the other tab, and switches
     * the device image and the step-1 message. Both typefaces are loaded from assets on every
     * call.
     */
    private void setStepView(boolean mainUnit) {

        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd-Light.otf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd-Bold.otf");

        if (mainUnit) {
            updateMainUnitView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_yellow));
            updateRemoteView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_gray));
            mainUnitImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_mainunit));
            step1MessageView.setText(getString(R.string.strStep1UpdateMainUnitMsg2));
            updateMainUnitView.setTextColor(getResources().getColor(R.color.black));
            updateRemoteView.setTextColor(getResources().getColor(R.color.txtLiteGray));
            updateMainUnitView.setTypeface(bold);
            updateRemoteView.setTypeface(light);
        } else {
            updateMainUnitView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_gray));
            updateRemoteView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_yellow));
            mainUnitImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_remote));
            step1MessageView.setText(getString(R.string.strStep1UpdateRemortMsg2));
            updateMainUnitView.setTextColor(getResources().getColor(R.color.txtLiteGray));
            updateRemoteView.setTextColor(getResources().getColor(R.color.black));
            updateMainUnitView.setTypeface(light);
            updateRemoteView.setTypeface(bold);
        }

    }

    /**
     * Called after the user picks a firmware. Builds a signed firmware-file request for that item
     * and stores the first returned entry's filename and id under the main-unit or remote
     * preference keys, where the update button reads the filename as its download URL. Until the
     * response arrives, the previously stored URL is still the one used.
     */
    private void fetchFirmwareUrl(final boolean mainUnit, FirmwareItem firmwareItem) {

        ActionRequest request = new ActionRequest();
        request.setAction(getString(R.string.actionFirmwareFile));
        request.setNonce(getString(R.string.nonce));
        request.setFirmwareId(firmwareItem.getId());
        request.setTimestamp(CommonUtils.currentTimestamp());

        // The HMAC token covers the action, nonce, timestamp, the shared password and the firmware
        // id, so these request fields must not change after signing.
        String signString = CommonUtils.buildSignStringWithId(request.getAction(), request.getNonce(),
                request.getTimestamp(), getString(R.string.password), firmwareItem.getId());
        String token = CommonUtils.computeHmacToken(signString, getString(R.string.privateKey));
        request.setToken(token);

        ApiClient.getApiService().getFirmwareList(request).enqueue(new Callback<FirmwareResponse>() {
            @Override
            public void onResponse(Call<FirmwareResponse> call, Response<FirmwareResponse> response) {
                FirmwareResponse firmwareResponse = response.body();

                if (firmwareResponse != null) {

                    // Only a Success status is acted on. Any other status or a null body leaves
                    // the stored preferences unchanged, and call failures are only logged.
                    if (firmwareResponse.getStatus().equalsIgnoreCase("Success")) {
                        List<FirmwareItem> firmwares = firmwareResponse.getFirmwares();
                        // Only the first entry of the returned list is read.
                        String fileName = firmwares.get(0).getFilename();

                        Log.e(logTag, "unit fileName : " + fileName);
                        Log.e(logTag, "isMainUnit : " + mainUnit);
                        if (mainUnit) {
                            CommonUtils.savePreference(context, getString(R.string.mainUnitUrl), fileName);
                            CommonUtils.savePreference(context, getString(R.string.mainUnitId), firmwares.get(0).getId());

                        } else {
                            CommonUtils.savePreference(context, getString(R.string.remoteUrl), fileName);
                            CommonUtils.savePreference(context, getString(R.string.remoteId), firmwares.get(0).getId());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<FirmwareResponse> call, Throwable t) {
                Log.e(logTag, "error -----" + t.getMessage());
            }
        });
    }

    /**
     * Reports a DFU outcome, "Success" or "Failed", for the current target to the server. Device
     * id and type come from the selected firmware and the identity comes from the session address.
     * The response is only logged.
     */
    private void sendLogHistory(boolean mainUnit, String status) {

        DeviceUpdateRequest deviceUpdateRequest = new DeviceUpdateRequest();
        deviceUpdateRequest.setAction(getString(R.string.actionLoghistory));

        BluetoothSession session;

        if (mainUnit) {
            session = mainUnitDevice;

            if (selectedMainUnitFirmware != null) {
                deviceUpdateRequest.setDeviceId(selectedMainUnitFirmware.getId());
                deviceUpdateRequest.setDeviceType(selectedMainUnitFirmware.getType());
            }
        } else {
            session = remoteDevice;

            if (selectedRemoteFirmware != null) {
                deviceUpdateRequest.setDeviceId(selectedRemoteFirmware.getId());
                deviceUpdateRequest.setDeviceType(selectedRemoteFirmware.getType());
            }
        }

        // Needs the session for the target. Callers invoke this only after a DFU, and a DFU itself
        // needs a discovered session.
        deviceUpdateRequest.setDeviceIdentity(session.getAddress());
        deviceUpdateRequest.setFirmwareUpdatedDate(CommonUtils.currentDateTime());
        deviceUpdateRequest.setNonce(getString(R.string.nonce));
        deviceUpdateRequest.setStatus(status);
        deviceUpdateRequest.setPhoneType("android");
        deviceUpdateRequest.setTimestamp(CommonUtils.currentTimestamp());

        // Fields are joined in this fixed order, with the device identity last and the password
        // appended after a bar. The server must build the same string, so reordering or renaming a
        // key breaks the token.
        String signString = "action=" + deviceUpdateRequest.getAction() + "&device_id=" + deviceUpdateRequest.getDeviceId() +
                "&device_type=" + deviceUpdateRequest.getDeviceType() +
                "&firmware_updated_date=" + deviceUpdateRequest.getFirmwareUpdatedDate() +
                "&nonce=" + deviceUpdateRequest.getNonce() +
                "&phone_type=" + deviceUpdateRequest.getPhoneType() +
                "&status=" + status +
                "&timestamp=" + deviceUpdateRequest.getTimestamp() +
                "&pelvevan_device_identity=" + deviceUpdateRequest.getDeviceIdentity() + "|" + getString(R.string.password);

        String token = CommonUtils.computeHmacToken(signString, getString(R.string.privateKey));
        deviceUpdateRequest.setToken(token);

        ApiClient.getApiService().logHistoryApi(deviceUpdateRequest).enqueue(new Callback<FirmwareResponse>() {
            @Override
            public void onResponse(Call<FirmwareResponse> call, Response<FirmwareResponse> response) {
                FirmwareResponse firmwareResponse = response.body();

                if (firmwareResponse != null) {
                    Log.e(logTag, "- log Msg :: " + firmwareResponse.getMessage());
                    Log.e(logTag, "- log status :: " + firmwareResponse.getStatus());
                }
            }

            @Override
            public void onFailure(Call<FirmwareResponse> call, Throwable t) {
                Log.e(logTag, "error log ---" + t.getMessage());
            }
        });
    }

    /**
     * Shows step 2 only for the selected target. When that target's ready flag is set, the
     * firmware row and version text appear, step 2 is made fully opaque and the change-version
     * link is enabled. Otherwise step 2 fades to 0.1 alpha and the controls are hidden. Every
     * caller passes the fields of the same names.
     */
    private void updateVersionViews(boolean mainUnitReady, boolean remoteReady) {

        if (isUpdatingMainUnit) {
            if (mainUnitReady) {
                //show other info
                firmwareLayout.setVisibility(View.VISIBLE);
                step2Layout.setAlpha(1.0f);
                changeVersionView.setEnabled(true);
                versionView.setVisibility(View.VISIBLE);

                // With no firmware selected yet, the version text keeps its previous contents.
                // fetchFirmwareList fills in the selection asynchronously.
                if (selectedMainUnitFirmware == null) return;
                versionView.setText(selectedMainUnitFirmware.getName() + " Version " + selectedMainUnitFirmware.getVersion());
            } else {

                //hide other info
                firmwareLayout.setVisibility(View.GONE);
                step2Layout.setAlpha(0.1f);
                versionView.setVisibility(View.GONE);
                changeVersionView.setEnabled(false);
            }
        } else {
            if (remoteReady) {
                //show other info
                firmwareLayout.setVisibility(View.VISIBLE);
                step2Layout.setAlpha(1.0f);
                changeVersionView.setEnabled(true);
                versionView.setVisibility(View.VISIBLE);

                if (selectedRemoteFirmware == null) return;

                versionView.setText(selectedRemoteFirmware.getName() + " Version " + selectedRemoteFirmware.getVersion());
            } else {

                //hide other info
                firmwareLayout.setVisibility(View.GONE);
                step2Layout.setAlpha(0.1f);
                versionView.setVisibility(View.GONE);

                changeVersionView.setEnabled(false);

            }
        }
    }

    /**
     * Builds a new one-off dialog on every call, unlike the shared error dialogs, and closes it
     * with its OK button.
     */
    private void showInfoDialog(String errorName, String errorDesc, int icon) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        TextView okView = dialog.findViewById(R.id.dialogError_tv_ok);
        TextView errorView = dialog.findViewById(R.id.dialogError_tv_errorName);
        TextView errorDescView = dialog.findViewById(R.id.dialogError_tv_errorDesc);
        ImageView iconView = dialog.findViewById(R.id.dialogError_img_error);
        iconView.setImageResource(icon);
        errorDescView.setText(errorDesc);
        errorView.setText(errorName);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts the catalogue chain: fetches all firmwares, splits them by type into main-unit and
     * remote lists, marks defaults as selected, then calls fetchRemoteFirmware, which in turn
     * calls fetchMainUnitFirmware. A missing or empty list stops the chain and keeps the previous
     * lists.
     */
    private void fetchFirmwareList() {

        String timeStamp = CommonUtils.currentTimestamp();
        String nonce = getString(R.string.nonce);
        // The action is trimmed once and used for both signing and sending, so the two always
        // agree.
        String action = getString(R.string.actionFirmwareList).trim();


        String signString = CommonUtils.buildSignString(action, nonce, timeStamp, getString(R.string.password));
        String token = CommonUtils.computeHmacToken(signString, getString(R.string.privateKey));

        final SessionRequest sessionRequest = new SessionRequest();
        sessionRequest.setAction(action);
        sessionRequest.setNonce(nonce);
        sessionRequest.setTimestamp(timeStamp);
        sessionRequest.setToken(token);

        ApiClient.getApiService().getFirmwareList(sessionRequest).enqueue(new Callback<FirmwareResponse>() {
            @Override
            public void onResponse(Call<FirmwareResponse> call, Response<FirmwareResponse> response) {

                FirmwareResponse firmwareResponse = response.body();

                if (firmwareResponse != null) {

                    if (firmwareResponse.getStatus().equalsIgnoreCase("Success")) {

                        List<FirmwareItem> list = firmwareResponse.getFirmwares();
                        if (list != null && list.size() > 0) {

                            mainUnitFirmwares = new ArrayList<>();
                            remoteFirmwares = new ArrayList<>();

                            for (int i = 0; i < list.size(); i++) {
                                FirmwareItem item = list.get(i);
                                // Any type other than the main-unit string goes to the remote
                                // list. If several items are flagged default "1", the last one
                                // wins. If none is, the earlier selection stays.
                                if (item.getType().equalsIgnoreCase(getString(R.string.mainUnit))) {
                                    mainUnitFirmwares.add(item);

                                    if (item.getDefaultFirmware().equalsIgnoreCase("1")) {
                                        selectedMainUnitFirmware = item;
                                    }
                                } else {
                                    remoteFirmwares.add(item);

                                    if (item.getDefaultFirmware().equalsIgnoreCase("1")) {
                                        selectedRemoteFirmware = item;
                                    }
                                }
                            }
                            fetchRemoteFirmware();
                        }

                    }
                } else {
                    Log.e(logTag, "null body");

                }
            }

            @Override
            public void onFailure(Call<FirmwareResponse> call, Throwable t) {
                Log.e(logTag, "error ---" + t.getMessage());
            }
        });


    }


    /**
     * Last link of the chain. It resolves the selected main-unit firmware to a filename and id and
     * stores both in preferences. With no selection, no firmware id is set on the request and null
     * is passed to the sign builder.
     */
    private void fetchMainUnitFirmware() {

        ActionRequest request = new ActionRequest();
        request.setAction(getString(R.string.actionFirmwareFile));
        request.setNonce(getString(R.string.nonce));
        if (selectedMainUnitFirmware != null) {
            request.setFirmwareId(selectedMainUnitFirmware.getId());
        }
        request.setTimestamp(CommonUtils.currentTimestamp());

        String signString = CommonUtils.buildSignStringWithId(request.getAction(), request.getNonce(),
                request.getTimestamp(), getString(R.string.password), selectedMainUnitFirmware != null ? selectedMainUnitFirmware.getId() : null);
        String token = CommonUtils.computeHmacToken(signString, getString(R.string.privateKey));
        request.setToken(token);


        ApiClient.getApiService().getFirmwareList(request).enqueue(new Callback<FirmwareResponse>() {
            @Override
            public void onResponse(Call<FirmwareResponse> call, Response<FirmwareResponse> response) {
                FirmwareResponse firmwareResponse = response.body();

                if (firmwareResponse != null) {

                    if (firmwareResponse.getStatus().equalsIgnoreCase("Success")) {
                        List<FirmwareItem> firmwares = firmwareResponse.getFirmwares();
                        String fileName = firmwares.get(0).getFilename();

                        Log.e(logTag, "unit fileName : " + fileName);
                        CommonUtils.savePreference(context, getString(R.string.mainUnitUrl), fileName);
                        CommonUtils.savePreference(context, getString(R.string.mainUnitId), firmwares.get(0).getId());
                    }
                }
            }

            @Override
            public void onFailure(Call<FirmwareResponse> call, Throwable t) {
                Log.e(logTag, "error -----" + t.getMessage());
            }
        });

    }


    /**
     * Works like fetchMainUnitFirmware but for the remote, and starts fetchMainUnitFirmware only
     * after a Success response. A failed remote lookup therefore also leaves the main-unit
     * preferences as they were.
     */
    private void fetchRemoteFirmware() {

        ActionRequest request = new ActionRequest();
        request.setAction(getString(R.string.actionFirmwareFile));
        request.setNonce(getString(R.string.nonce));
        if (selectedRemoteFirmware != null) request.setFirmwareId(selectedRemoteFirmware.getId());
        request.setTimestamp(CommonUtils.currentTimestamp());

        String signString = CommonUtils.buildSignStringWithId(request.getAction(), request.getNonce(),
                request.getTimestamp(), getString(R.string.password), selectedRemoteFirmware != null ? selectedRemoteFirmware.getId() : null);
        String token = CommonUtils.computeHmacToken(signString, getString(R.string.privateKey));
        request.setToken(token);


        ApiClient.getApiService().getFirmwareList(request).enqueue(new Callback<FirmwareResponse>() {
            @Override
            public void onResponse(Call<FirmwareResponse> call, Response<FirmwareResponse> response) {
                FirmwareResponse firmwareResponse = response.body();

                if (firmwareResponse != null) {

                    if (firmwareResponse.getStatus().equalsIgnoreCase("Success")) {
                        List<FirmwareItem> firmwares = firmwareResponse.getFirmwares();
                        String fileName = firmwares.get(0).getFilename();

                        Log.e(logTag, "remot fileName : " + fileName);
                        CommonUtils.savePreference(context, getString(R.string.remoteUrl), fileName);
                        CommonUtils.savePreference(context, getString(R.string.remoteId), firmwares.get(0).getId());

                        fetchMainUnitFirmware();
                    }
                }
            }

            @Override
            public void onFailure(Call<FirmwareResponse> call, Throwable t) {
                Log.e(logTag, "error -----" + t.getMessage());
            }
        });

    }
    /**
     * Must run before anything that uses context, firmwarePath or the views, which is why onCreate
     * calls it first. The final call starts with both targets not ready, so step 2 stays faded
     * until a device is discovered.
     */
    private void initViews() {

        context = this;
        firmwarePath = new File(getFilesDir(), "devicedfu.zip").getPath();

        updateMainUnitView = findViewById(R.id.mainScreen_tv_updateMainUnit);
        updateRemoteView = findViewById(R.id.mainScreen_tv_updateRemort);
        changeVersionView = findViewById(R.id.mainScreen_tv_changeFirmwareVersion);

        step1MessageView = findViewById(R.id.mainScreen_tv_step1Msg2);
        updateFirmwareView = findViewById(R.id.mainScreen_tv_updateFirmware);

        mainUnitImageView = findViewById(R.id.mainScreen_img_mainUnit);
        versionView = findViewById(R.id.mainScreen_tv_version);

        step2Layout = findViewById(R.id.mainScreen_rel_setp2);
        firmwareLayout = findViewById(R.id.mainScreen_linear_updateFirmware);

        updateVersionViews(mainUnitReady, remoteReady);
    }

    /**
     * Scans only when permissions are granted and location is on. Missing permissions trigger a
     * request whose answer arrives in onRequestPermissionsResult. When location is off, the dialog
     * shown by isLocationEnabled resumes the flow.
     */
    private void startScanFlow() {
        if (checkAllPermissions()) {
            if (isLocationEnabled()) {
                checkBluetoothAndScan();
            }
        } else {
            requestPermissions();
        }
    }

    /**
     * Requests only the ungranted permissions, with request code 2. Nothing happens when all are
     * already granted.
     */
    private void requestPermissions() {
        List<String> ungrantedPermission = new ArrayList<>();
        for (String anyPermission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, anyPermission) != PackageManager.PERMISSION_GRANTED) {
                ungrantedPermission.add(anyPermission);
            }
        }
        if (!ungrantedPermission.isEmpty()) {
            String[] destinationArray = new String[ungrantedPermission.size()];
            destinationArray = ungrantedPermission.toArray(destinationArray);
            ActivityCompat.requestPermissions(this, destinationArray, 2);
        }
    }

    private void setClickListeners() {
        updateMainUnitView.setOnClickListener(this);
        updateRemoteView.setOnClickListener(this);
        changeVersionView.setOnClickListener(this);
        updateFirmwareView.setOnClickListener(this);
        firmwareLayout.setOnClickListener(this);
    }

    /**
     * Dismisses any earlier progress dialog first, so at most one is showing.
     */
    private void showProgressDialog() {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, "", getString(R.string.strPleaseWait));
        progressDialog.setCancelable(false);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * On OK, the updated target is marked not ready and its session goes to removeDevice, so step
     * 2 stays hidden until that device is discovered again.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_success);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        TextView okView = dialog.findViewById(R.id.dialogSuccess_tv_ok);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (isUpdatingMainUnit) {
                    mainUnitReady = false;
                    if (bleScanner != null) bleScanner.removeDevice(mainUnitDevice);
                } else {
                    remoteReady = false;
                    if (bleScanner != null) bleScanner.removeDevice(remoteDevice);
                }
                updateVersionViews(mainUnitReady, remoteReady);
            }
        });
    }

    /**
     * Replaces any upload dialog with a new one and points percentView at its label for DFU
     * progress. Cancel sends the abort action as a local broadcast to DfuService, deletes the
     * staged zip and closes the dialog.
     */
    private void showUploadingDialog() {

        if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();

        uploadDialog = new Dialog(context);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.dialog_uploding);
        uploadDialog.setCancelable(false);
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        uploadDialog.show();

        TextView cancelView = uploadDialog.findViewById(R.id.dialogUploading_tv_cancel);
        percentView = uploadDialog.findViewById(R.id.dialogUploading_tv_percent);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuService.BROADCAST_ACTION).putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_ABORT));

                deleteFirmwareFile();
                uploadDialog.dismiss();
            }
        });
    }

    /**
     * A null or empty allowed-providers setting counts as off and also shows the location dialog,
     * so callers do not show it themselves.
     */
    private boolean isLocationEnabled() {
        // API 23 and later check the allowed location providers; earlier versions count as enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders != null && !locationProviders.equals("")) {
                return true;
            }
            showLocationOffDialog();
            return false;
        }
        return true;
    }

    /**
     * Shows the Bluetooth dialog when there is no adapter or the adapter is off, and otherwise
     * starts scanning. The dialog's button leads back here through onActivityResult.
     */
    private void checkBluetoothAndScan() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showBluetoothOffDialog();
        } else {

            //bluetooth are enabled
            startScanning();
        }

    }

    /**
     * Follows the same reuse pattern as showLocationOffDialog. The button opens Bluetooth
     * settings, and onActivityResult with bluetoothRequestCode then checks the network before
     * checking Bluetooth again.
     */
    private void showBluetoothOffDialog() {

        if (bluetoothErrorDialog != null && bluetoothErrorDialog.isShowing()) {
            bluetoothErrorDialog.dismiss();
        }

        if (bluetoothErrorDialog == null) {
            bluetoothErrorDialog = new Dialog(context);
        }
        bluetoothErrorDialog.setContentView(R.layout.dialog_error);
        bluetoothErrorDialog.setCancelable(false);
        bluetoothErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bluetoothErrorDialog.show();

        final TextView okView = bluetoothErrorDialog.findViewById(R.id.dialogError_tv_ok);
        TextView errorName = bluetoothErrorDialog.findViewById(R.id.dialogError_tv_errorName);
        TextView errorDesc = bluetoothErrorDialog.findViewById(R.id.dialogError_tv_errorDesc);
        ImageView icon = bluetoothErrorDialog.findViewById(R.id.dialogError_img_error);

        icon.setImageResource(R.drawable.icon_bluetooth);
        errorDesc.setText(getString(R.string.strErrBluetoothOffDesc));
        errorName.setText(getString(R.string.strErrBluetoothOff));

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, bluetoothRequestCode);
                bluetoothErrorDialog.dismiss();
            }
        });

    }

    /**
     * Any session whose type is not Pelvevan_Remote is taken as the main unit. The newest session
     * for a type replaces the older one.
     */
    @Override
    public void onDeviceDiscovered(BluetoothSession session) {

        if (session.getDeviceType() == DeviceType.Pelvevan_Remote) {
            remoteReady = true;
            remoteDevice = session;
        } else {
            mainUnitReady = true;
            mainUnitDevice = session;
        }

        updateVersionViews(mainUnitReady, remoteReady);
    }

    /**
     * Updates to an already known session are ignored.
     */
    @Override
    public void onDeviceUpdated(BluetoothSession session) {
    }

    /**
     * The work is posted to the UI thread because it changes views. The session's type decides
     * which flag is cleared, and the session then goes to removeDevice.
     */
    @Override
    public void onDeviceOutOfRange(final BluetoothSession session) {

        Log.e(logTag, "outRange Mac: " + session.getAddress());
        Log.e(logTag, "outRange DeviceType : " + session.getDeviceType());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (session.getDeviceType() == DeviceType.Pelvevan_Remote) {
                    remoteReady = false;
                } else {
                    mainUnitReady = false;
                }

                updateVersionViews(mainUnitReady, remoteReady);

                if (bleScanner != null) bleScanner.removeDevice(session);
            }
        });

    }

    /**
     * Starts the Nordic DFU service on the session's device address with the downloaded zip at
     * firmwarePath. Progress, completion and errors come back through dfuProgressListener, which
     * is registered only while the activity is resumed.
     */
    public void startDfu(BluetoothSession session) {


        BluetoothDevice device = session.getDevice();

        // Falls back to "N/A" when the device reports no name.
        final String deviceName = device.getName() != null ? device.getName() : "N/A";

        File file = new File(firmwarePath);
        final String fileName = file.getName();
        long fileSize = file.length();

        Log.e(logTag, "device mac :- " + device.getAddress());
        Log.e(logTag, "deviceName : " + deviceName);
        Log.e(logTag, "firmwarePath : " + firmwarePath);
        Log.e(logTag, "fileName : " + fileName);
        Log.e(logTag, "fileSize : " + fileSize);
        Log.e(logTag, "---------------------------");


        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(deviceName)
                .setKeepBond(false);

        // The zip is given by path only, with no Uri.
        starter.setZip(null, firmwarePath);
        starter.setDisableNotification(false);
        // From API 26 on, notifications need a channel, so the library's DFU channel is created
        // before the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
        starter.start(context, DfuService.class);
    }

    /**
     * Runtime grants exist only from API 23, so earlier versions count as granted.
     */
    public boolean checkAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else return true;
    }

    /**
     * Creates the scanner on first use and skips the call while it is already scanning, so
     * repeated triggers from the receiver and the dialogs start only one scan.
     */
    public void startScanning() {
        Log.e(logTag, "====startScanning====");
        if (bleScanner == null) {
            bleScanner = new BleScanner(context);
        } else if (bleScanner.scanning) {
            return;
        }

        bleScanner.startScanning();
    }

    /**
     * Receives DFU events from the library between onResume and onPause. Only progress, completion
     * and errors are handled; the other callbacks are empty.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onProgressChanged(String deviceAddress, final int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Every progress event marks a DFU as running. The delayed check in onResume relies on
            // this flag being set again within 700 ms.
            dfuInProgress = true;
            // The label is updated through runOnUiThread. percentView can still be null if no
            // upload dialog was ever opened.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (percentView != null) {
                        percentView.setText(percent + "%");
                    }
                }
            });
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
        }

        // Order matters here: the upload dialog closes, the outcome is logged to the server while
        // the target's session is still held, the success dialog appears, and only then is the
        // staged file removed and the out-of-range check scheduled again.
        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.e(logTag, " ---- DfuCompleted ---- ");

            if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
            }
            sendLogHistory(isUpdatingMainUnit, "Success");
            dfuInProgress = false;
            showSuccessDialog();
            deleteFirmwareFile();

        }

        // Nothing is done on abort; the cancel button has already deleted the file and closed the
        // dialog.
        @Override
        public void onDfuAborted(String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
        }

        // Closes the upload dialog and logs "Failed" to the server. The error dialog appears only
        // while Bluetooth is still on, because turning Bluetooth off shows its own dialog through
        // the receiver. The staged file is deleted straight away, outside the UI-thread block.
        @Override
        public void onError(String deviceAddress, final int error, int errorType, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }

                    sendLogHistory(isUpdatingMainUnit, "Failed");

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    if (adapter != null && adapter.isEnabled()) {
                        showInfoDialog(getString(R.string.strError), getString(R.string.strErrorFirmwareUpload), R.drawable.icon_no);
                    }
                }
            });

            Log.e(logTag, " ---- code : " + error);
            Log.e(logTag, " ---- onError : " + message);

            deleteFirmwareFile();
        }
    };

    /**
     * Resumes the flow after a settings screen or the firmware picker returns. Location and
     * Bluetooth are checked again whatever resultCode is; the picker result is used only on
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case locationRequestCode:
                if (isLocationEnabled()) {
                    checkBluetoothAndScan();
                    return;
                }
                return;
            case bluetoothRequestCode:
                // The network is checked before Bluetooth, in the same order the receiver uses
                // when Bluetooth turns on.
                if (!CommonUtils.isNetworkAvailable(context)) {
                    showErrorDialog(getString(R.string.strErrNoInternet),
                            getString(R.string.strErrNoInternetDesc), R.drawable.icon_wifi);
                    return;
                }

                checkBluetoothAndScan();
                break;
            case firmwareSelectRequestCode:
                if (resultCode == RESULT_OK) {

                    // The picker returns the chosen item under the model key and the target under
                    // the mainUnit key. If the target key is missing, it defaults to remote.
                    final FirmwareItem firmwareItem = (FirmwareItem) data.getSerializableExtra(getString(R.string.model));
                    boolean isMainUnit = data.getBooleanExtra(getString(R.string.mainUnit), false);

                    Log.e(logTag, "mainUnit :-- " + isMainUnit);

                    if (isMainUnit) {
                        selectedMainUnitFirmware = firmwareItem;
                    } else {
                        selectedRemoteFirmware = firmwareItem;
                    }

                    // Shows the new choice at once, before fetchFirmwareUrl has stored its
                    // download name.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            versionView.setText(firmwareItem.getName() + " Version " + firmwareItem.getVersion());
                        }
                    });
                    fetchFirmwareUrl(isMainUnit, firmwareItem);
                }
                return;
        }
    }


    /**
     * Views and listeners are set up first because fetchFirmwareList and the error dialog need
     * context. No scan starts here; it starts from the receiver once onResume registers it and the
     * connectivity broadcast arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        initViews();
        setClickListeners();

        Log.e(logTag, "on create");

        if (CommonUtils.isNetworkAvailable(context)) {
            fetchFirmwareList();
        } else {

            showErrorDialog(getString(R.string.strErrNoInternet),
                    getString(R.string.strErrNoInternetDesc), R.drawable.icon_wifi);
        }
    }

    /**
     * Stops a running scan when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleScanner != null && bleScanner.scanning) bleScanner.stopScanning();
    }

    /**
     * Undoes both registrations made in onResume, so no receiver or DFU callback touches the UI
     * while paused. A failure while removing the DFU listener is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(logTag, "on Pause");
        if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
        try {
            DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        } catch (Exception e) {
            Log.e(logTag, "exe onpause : " + e.getMessage());
        }
    }

    /**
     * Tab clicks switch the target and fall through to the redraw at the end; clicking the tab
     * that is already selected returns early. The change-version link opens the firmware picker
     * with the current target's list, and the update button starts a download from the stored
     * filename. Both show a missing-firmware toast when there is nothing to use.
     */
    @Override
    public void onClick(View view) {

        if (view == updateMainUnitView) {
            if (isUpdatingMainUnit) return;
            isUpdatingMainUnit = true;
        } else if (view == updateRemoteView) {
            if (!isUpdatingMainUnit) return;
            isUpdatingMainUnit = false;
        } else if (view == changeVersionView) {
            Log.e(logTag, "click on change firmware");

            if (isUpdatingMainUnit) {
                if (mainUnitFirmwares != null && mainUnitFirmwares.size() > 0) {
                    Intent intent = new Intent(context, UpdateFirmwareActivity.class);
                    intent.putExtra(getString(R.string.mainUnit), isUpdatingMainUnit);
                    FirmwareResponse firmwareResponse = new FirmwareResponse();
                    firmwareResponse.setFirmwares(mainUnitFirmwares);
                    intent.putExtra(getString(R.string.model), firmwareResponse);
                    startActivityForResult(intent, firmwareSelectRequestCode);
                    return;
                }
            } else {
                if (remoteFirmwares != null && remoteFirmwares.size() > 0) {

                    Intent intent = new Intent(context, UpdateFirmwareActivity.class);
                    intent.putExtra(getString(R.string.mainUnit), isUpdatingMainUnit);
                    FirmwareResponse firmwareResponse = new FirmwareResponse();
                    firmwareResponse.setFirmwares(remoteFirmwares);
                    intent.putExtra(getString(R.string.model), firmwareResponse);
                    startActivityForResult(intent, firmwareSelectRequestCode);
                    return;
                }
            }

            Toast.makeText(context, getString(R.string.strFirmwareFileMissing), Toast.LENGTH_SHORT).show();
            return;

        } else if (view == updateFirmwareView) {

            if (isUpdatingMainUnit) {
                // An empty string means no file name has been stored for this target yet, by
                // either the catalogue chain or fetchFirmwareUrl.
                String url = CommonUtils.getPreference(context, getString(R.string.mainUnitUrl), "");
                Log.e(logTag, "url : " + url);
                if (!url.equalsIgnoreCase("")) {
                    showProgressDialog();
                    FirmwareDownloadTask task = new FirmwareDownloadTask();
                    task.execute(new String[]{url});
                    return;
                }

            } else {
                String url = CommonUtils.getPreference(context, getString(R.string.remoteUrl), "");
                Log.e(logTag, "url : " + url);
                if (!url.equalsIgnoreCase("")) {
                    showProgressDialog();
                    FirmwareDownloadTask task = new FirmwareDownloadTask();
                    task.execute(new String[]{url});
                    return;
                }
            }

            Toast.makeText(context, getString(R.string.strFirmwareFileMissing), Toast.LENGTH_SHORT).show();
            return;

        } else {
            return;
        }

        // Reached only from the two tab branches.
        setStepView(isUpdatingMainUnit);
        updateVersionViews(mainUnitReady, remoteReady);
    }

    /**
     * Handles only the request with code 2. If every permission is now granted, the scan flow
     * continues; otherwise the loop decides whether to ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (checkAllPermissions()) {
                if (isLocationEnabled()) {
                    checkBluetoothAndScan();
                }
            } else {
                for (String permission : permissions) {
                    // ask again only while the system still shows the request, not after a permanent denial
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        startScanFlow();
                        break;
                    }
                }
            }

            return;
        }
    }

    /**
     * Registers the receiver and the DFU listener, then gives a running DFU 700 ms to report
     * progress. If none arrives, any upload dialog is treated as stale: it closes and the current
     * target is marked not ready, so that device has to be discovered again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(logTag, "on Resume " + dfuInProgress);

        updateVersionViews(mainUnitReady, remoteReady);

        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registering for the sticky connectivity action delivers the current network state at
        // once, and that broadcast drives the first scan.
        registerReceiver(connectivityReceiver, intentFilter);

        dfuInProgress = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!dfuInProgress) {

                    if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();

                    if (isUpdatingMainUnit) {
                        mainUnitReady = false;
                        if (bleScanner != null) bleScanner.removeDevice(mainUnitDevice);
                    } else {
                        remoteReady = false;
                        if (bleScanner != null) bleScanner.removeDevice(remoteDevice);
                    }

                    updateVersionViews(mainUnitReady, remoteReady);
                }
            }
        }, 700);
    }

    /**
     * Only logs; all setup happens in onCreate and onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(logTag, "onstart");
    }
}
