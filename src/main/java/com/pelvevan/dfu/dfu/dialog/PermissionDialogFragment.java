/*
 * Shows a confirm dialog whose message comes from a string resource. When Ok is pressed, it
 * reports the stored permission name to the host activity through PermissionDialogListener.
 * newInstance sets the arguments and onCreateDialog reads them. The listener is bound in onAttach
 * and cleared in onDetach.
 */
package com.pelvevan.dfu.dfu.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelvevan.main.R;

public class PermissionDialogFragment extends DialogFragment {
	private static final String ARG_TEXT = "ARG_TEXT";
	private static final String ARG_PERMISSION = "ARG_PERMISSION";

	/**
	 * Host activity, held only between onAttach and onDetach.
	 */
	private PermissionDialogListener listener;

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 *
	 * @param resId text resource
	 */
	public static PermissionDialogFragment newInstance(final int resId, final String permission) {
		final PermissionDialogFragment fragment = new PermissionDialogFragment();
		final Bundle args = new Bundle();
		args.putInt(ARG_TEXT, resId);
		args.putString(ARG_PERMISSION, permission);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener fails at attach time with
		// IllegalArgumentException, not later when Ok is pressed.
		if (!(activity instanceof PermissionDialogListener))
			throw new IllegalArgumentException("The parent activity must impelemnt PermissionDialogListener");
		listener = (PermissionDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final StringBuilder builder = new StringBuilder(getString(args.getInt(ARG_TEXT)));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(builder)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Cancel has no handler, so only Ok reports the permission. The name comes
						// from the arguments set by newInstance.
						listener.onPermissionConfirmed(args.getString(ARG_PERMISSION));
					}
				})
				.create();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface PermissionDialogListener {
		void onPermissionConfirmed(String permission);
	}
}
