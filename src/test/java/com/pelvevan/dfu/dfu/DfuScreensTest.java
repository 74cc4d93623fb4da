/*
 * Runs the DFU screens and helpers in isolation under Robolectric: the notification entry point's
 * activity stack, DfuActivity's progress text driven by local broadcasts, the permission and
 * zip-info dialogs, and the file-browser adapter. Every test uses the same notification extras, so
 * the expected name, address and starting progress can be traced straight from notificationIntent.
 * Dialogs are looked up through ShadowAlertDialog only after the main looper is idled, because
 * fragment transactions and button callbacks run as queued work.
 */
package com.pelvevan.dfu.dfu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvevan.dfu.dfu.dialog.PermissionDialogFragment;
import com.pelvevan.dfu.dfu.dialog.ZipInfoDialogFragment;
import com.pelvevan.dfu.dfu.filebrowser.FileBrowserAdapter;
import com.pelvevan.main.MainActivity;
import com.pelvevan.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DfuScreensTest {

    static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Builds the extras the way the DFU notification carries them; the progress of 30 is what
     * DfuActivity must show before any broadcast arrives.
     */
    static Intent notificationIntent() {
        return new Intent().putExtra(DfuService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuService.EXTRA_DEVICE_NAME, "pelvevan").putExtra(DfuService.EXTRA_PROGRESS, 30);
    }

    @Test
    public void notificationAsTaskRootStartsMainThenDfuActivityWithItsExtras() {
        // setup() drives the activity through create, start and resume, so both activities have
        // already been started and finish called by the time get() returns.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, notificationIntent()).setup().get();
        // Robolectric hands the started intents back newest first: DfuActivity on top of MainActivity.
        Intent dfu = shadowOf(activity).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(ADDRESS, dfu.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once it has started both activities, the notification activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dfuActivityShowsTheDeviceAndFollowsItsProgressToTheEnd() {
        DfuActivity activity = Robolectric.buildActivity(DfuActivity.class, notificationIntent()).setup().get();
        TextView progress = (TextView) activity.findViewById(R.id.dfu_tv_progress);
        assertEquals("pelvevan", ((TextView) activity.findViewById(R.id.dfu_tv_deviceName)).getText().toString());
        assertEquals("30%", progress.getText().toString());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // The broadcast carries the address the listener was registered with, because the helper
        // filters by device. The 64 travels as EXTRA_DATA and must appear as "64%".
        broadcasts.sendBroadcast(new Intent(DfuService.BROADCAST_PROGRESS).putExtra(DfuService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuService.EXTRA_DATA, 64));
        // Local broadcasts are delivered through the main looper, so the looper is idled before
        // the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("64%", progress.getText().toString());
        // The completed marker travels in the same data extra and replaces the percentage with the
        // completion string.
        broadcasts.sendBroadcast(new Intent(DfuService.BROADCAST_PROGRESS).putExtra(DfuService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuService.EXTRA_DATA, DfuService.PROGRESS_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.strDfuCompleted), progress.getText().toString());
    }

    /** A host as the library pieces' callers are: an AppCompat activity that hears the permission dialog. */
    public static class Host extends AppCompatActivity implements PermissionDialogFragment.PermissionDialogListener {
        /**
         * Receives the permission passed to onPermissionConfirmed; it stays null if the dialog
         * never calls back.
         */
        String confirmed;

        @Override
        public void onPermissionConfirmed(String permission) {
            confirmed = permission;
        }
    }

    @Test
    public void permissionDialogOkHandsThePermissionToTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The message resource and the permission given to newInstance are what the dialog must
        // display and later return.
        PermissionDialogFragment.newInstance(R.string.strErrLocationffDesc, Manifest.permission.ACCESS_FINE_LOCATION)
                .show(host.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.strErrLocationffDesc), shadowOf(dialog).getMessage().toString());
        // Only the positive button should hand the permission back; idling lets the click's
        // callback reach the host before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, host.confirmed);
    }

    @Test
    public void zipInfoDialogShowsItsViewUnderItsTitle() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The fragment is shown without arguments, so its title and body must come from the dialog
        // itself.
        new ZipInfoDialogFragment().show(host.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.dfu_file_info), shadowOf(dialog).getTitle().toString());
        // The dialog's custom view is expected to be a single TextView that holds the info text.
        assertEquals(host.getString(R.string.dfu_file_info_text), ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void fileBrowserRowsCarryTheLabelsAndTheRowIndexAsIconLevel() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FileBrowserAdapter adapter = new FileBrowserAdapter(host);
        // The adapter's rows mirror this string array one for one. A second, parallel array
        // supplies what getItem returns at the same index.
        String[] labels = host.getResources().getStringArray(R.array.dfu_app_file_browser);
        assertEquals(labels.length, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = (TextView) adapter.getView(i, null, null);
            assertEquals(labels[i], row.getText().toString());
            // The level of the row's first relative compound drawable equals the row index, so row
            // 2 has level 2.
            assertEquals(i, row.getCompoundDrawablesRelative()[0].getLevel());
            assertEquals(host.getResources().getStringArray(R.array.dfu_app_file_browser_action)[i], adapter.getItem(i));
        }
    }
}
