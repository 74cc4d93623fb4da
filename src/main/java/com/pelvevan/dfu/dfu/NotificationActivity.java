/*
 * When it is alone in its task, this activity forwards the notification's extras to DfuActivity,
 * opened above a new MainActivity. It always finishes itself.
 */
package com.pelvevan.dfu.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvevan.main.MainActivity;

public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot()) { // no other activity in the task: start the parent before DfuActivity
			final Intent mainIntent = new Intent(this, MainActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final Intent ota = new Intent(this, DfuActivity.class);
			ota.putExtras(getIntent().getExtras());
			// Passing both intents in one array stacks DfuActivity on top of MainActivity, so Back
			// returns to MainActivity.
			startActivities(new Intent[] { mainIntent, ota });
		}
		finish();
	}
}
