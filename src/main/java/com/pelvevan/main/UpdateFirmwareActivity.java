/*
 * Lists the firmwares carried in the launching intent's serialized response, through an adapter
 * that tracks the tapped row. The done button hands that row back to the caller together with the
 * unit flag this screen was started with.
 */
package com.pelvevan.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.adapter.FirmwareAdapter;
import com.pelvevan.model.FirmwareItem;
import com.pelvevan.model.FirmwareResponse;

/**
 * Lists one unit's firmwares; confirming returns the tapped one to MainActivity.
 */
public class UpdateFirmwareActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView firmwareListView;
    private TextView doneView;
    FirmwareAdapter firmwareAdapter;
    boolean isMainUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);

        // Defaults to false when the extra is absent. It is passed to the adapter and echoed in
        // the result, so the caller can tell which unit the choice belongs to.
        isMainUnit = getIntent().getBooleanExtra(getString(R.string.mainUnit), false);
        FirmwareResponse firmwareResponse = (FirmwareResponse) getIntent().getSerializableExtra(getString(R.string.model));

        firmwareListView = findViewById(R.id.updateFirmware_list_firmware);
        doneView = findViewById(R.id.updateFirmware_tv_done);

        firmwareAdapter = new FirmwareAdapter(this, isMainUnit, firmwareResponse.getFirmwares());
        firmwareListView.setAdapter(firmwareAdapter);
        doneView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // getSelectedItem stays null until a row is tapped, even though the current default row
        // already shows its tick. In that case no result is set, and finish reports
        // RESULT_CANCELED.
        FirmwareItem firmwareItem = firmwareAdapter.getSelectedItem();
        if (firmwareItem != null) {
            Intent data = new Intent();
            data.putExtra(getString(R.string.model), firmwareItem);
            data.putExtra(getString(R.string.mainUnit), isMainUnit);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
