/*
 * Shows one device's firmware update. The device name and the starting progress come from the
 * launching intent's DFU extras. While the screen is in front, a progress listener limited to that
 * device's address rewrites the progress text. The intent's starting value and the later library
 * callbacks both go through showProgress, so they are rendered the same way.
 */
package com.pelvevan.dfu.dfu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelvevan.main.R;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Opened from the DFU notification: shows the progress of that device's update until it ends.
 */
public class DfuActivity extends AppCompatActivity {

    private TextView deviceNameView, progressView;
    /**
     * Kept from the intent so that onResume can register the listener for this address alone;
     * progress for any other device does not reach this screen.
     */
    private String deviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        deviceNameView = findViewById(R.id.dfu_tv_deviceName);
        progressView = findViewById(R.id.dfu_tv_progress);

        deviceAddress = getIntent().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        deviceNameView.setText(getIntent().getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // When the progress extra is missing it defaults to 0, so the screen starts at "0%".
        showProgress(getIntent().getIntExtra(DfuBaseService.EXTRA_PROGRESS, 0));
    }

    /**
     * Maps the library's completed and aborted markers to their strings and any value of 0 or more
     * to a percentage, so 64 becomes "64%". Any other negative value leaves the text as it was.
     */
    private void showProgress(int progress) {
        if (progress == DfuBaseService.PROGRESS_COMPLETED) {
            progressView.setText(getString(R.string.strDfuCompleted));
        } else if (progress == DfuBaseService.PROGRESS_ABORTED) {
            progressView.setText(getString(R.string.strDfuAborted));
        } else if (progress >= 0) {
            progressView.setText(progress + "%");
        }
    }

    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            showProgress(percent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            showProgress(DfuBaseService.PROGRESS_COMPLETED);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            showProgress(DfuBaseService.PROGRESS_ABORTED);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Errors bypass showProgress and put the library's message text straight into the
            // progress view.
            progressView.setText(message);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the view is only updated while the
        // activity is in the foreground.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener, deviceAddress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }
}
