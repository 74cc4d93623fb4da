/*
 * Backs a list of file browser choices. Each row shows a label from dfu_app_file_browser, and
 * getItem returns the entry at the same index in dfu_app_file_browser_action. The two arrays are
 * paired by position.
 */
package com.pelvevan.dfu.dfu.filebrowser;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevan.main.R;

public class FileBrowserAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final Resources resources;
	public FileBrowserAdapter(final Context context) {
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}

	@Override
	public int getCount() {
		// The count comes from the label array, so the action array needs at least as many entries
		// for getItem to stay in bounds.
		return resources.getStringArray(R.array.dfu_app_file_browser).length;
	}

	@Override
	public Object getItem(final int position) {
		return resources.getStringArray(R.array.dfu_app_file_browser_action)[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.app_file_browser_item, parent, false);
		}

		final TextView text = (TextView) view;
		text.setText(resources.getStringArray(R.array.dfu_app_file_browser)[position]);
		// Sets the first relative drawable's level to the row index, so row 2 gets level 2.
		text.getCompoundDrawablesRelative()[0].setLevel(position);
		return view;
	}
}
