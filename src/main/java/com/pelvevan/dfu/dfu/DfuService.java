package com.pelvevan.dfu.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update service whose notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // NotificationActivity rebuilds the parent activities before showing DfuActivity
        return NotificationActivity.class;
    }

}
