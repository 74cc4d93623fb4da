/*
 * Shows a dialog titled with the dfu_file_info string, whose body is the fragment_zip_info layout.
 * Its only button, Ok, just dismisses it.
 */
package com.pelvevan.dfu.dfu.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvevan.main.R;

public class ZipInfoDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Inflated with a null parent because the AlertDialog supplies the container.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_zip_info, null);
		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(R.string.dfu_file_info)
				.setPositiveButton("Ok", null)
				.create();
	}
}
