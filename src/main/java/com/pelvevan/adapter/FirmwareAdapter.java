/*
 * Shows firmware entries in a list and keeps one of them marked as selected. The constructor reads
 * a stored id from preferences, using the main-unit key or the remote key, and marks the matching
 * item. If no id is stored, it marks the items whose default flag is "1" instead. getView binds
 * each row and shows the check icon only on marked items. Tapping a row stores that item as
 * selectedItem, moves the mark to it and refreshes the list, so getSelectedItem returns null until
 * the user taps a row, even when a row already shows as marked.
 */
package com.pelvevan.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.common.CommonUtils;
import com.pelvevan.main.R;
import com.pelvevan.model.FirmwareItem;

import java.util.ArrayList;
import java.util.List;

public class FirmwareAdapter extends BaseAdapter {
    String tag = getClass().getSimpleName();
    Context context;
    boolean mainUnit;
    LayoutInflater inflater;
    List<FirmwareItem> items;
    FirmwareItem selectedItem;

    /**
     * Keeps the caller's list itself rather than a copy, so the selection flags set here and in
     * selectItem are written into the caller's FirmwareItem objects.
     */
    public FirmwareAdapter(Context context, boolean mainUnit, List<FirmwareItem> firmwares) {
        this.context = context;
        this.mainUnit = mainUnit;
        this.items = firmwares;
        // The resource flag picks which stored id to read; the empty default is how the code tells
        // that no firmware has been chosen yet.
        String id = CommonUtils.getPreference(context, context.getString(mainUnit ? R.string.mainUnitId : R.string.remoteId),"");
        Log.e(tag, "id :: " + id);
        Log.e(tag, "isMainUnit :: " + mainUnit);
        // With nothing stored, every item whose default flag equals "1", ignoring case, is marked,
        // so more than one row can show the check icon.
        if (id.equalsIgnoreCase("")) {
            for (int i = 0; i < items.size(); i++) {
                FirmwareItem firmwareItem = items.get(i);
                if (firmwareItem.getDefaultFirmware().equalsIgnoreCase("1")) {
                    firmwareItem.setSelected(true);
                }else {
                    firmwareItem.setSelected(false);
                }
            }
        } else {
            // Ids are compared ignoring case; if the stored id matches no item, every item ends up
            // unmarked.
            for (int i = 0; i < items.size(); i++) {
                FirmwareItem firmwareItem = items.get(i);
                if (firmwareItem.getId().equalsIgnoreCase(id)) {
                    firmwareItem.setSelected(true);
                }else {
                    firmwareItem.setSelected(false);
                }
            }
        }
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    /**
     * Marks only the item at position and clears every other flag. The same objects are copied
     * into a temporary list and then put back in the same order, so the contents of items are
     * unchanged apart from the flags. notifyDataSetChanged then redraws the rows so the icons
     * follow the new flags.
     */
    private void selectItem(int position) {
        ArrayList<FirmwareItem> list = new ArrayList<>();
        for ( int i = 0; i < items.size(); i++) {
            FirmwareItem item = items.get(i);
            if (i == position) {
                item.setSelected(true);
            }else {
                item.setSelected(false);
            }
            list.add(item);
        }
        // Clearing is done only after the temporary list holds every item; clearing first would
        // lose the items.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Set only by a row tap, not by the preference-based marking in the constructor.
     */
    public FirmwareItem getSelectedItem() {
        return selectedItem;
    }

    private class ViewHolder {
        TextView titleText, noteText,versionText;
        ImageView yesIcon;
        RelativeLayout mainLayout;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the boxed position rather than the FirmwareItem, the same value as getItemId.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout and caches its child views in a holder stored as the
        // view's tag, so recycled rows skip the findViewById lookups.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_update_firmware,
                    parent, false);
            holder.noteText = view.findViewById(R.id.item_tv_note);
            holder.yesIcon = view.findViewById(R.id.item_img_yes);
            holder.versionText = view.findViewById(R.id.item_tv_firmwareVersion);
            holder.titleText = view.findViewById(R.id.item_tv_tite);
            holder.mainLayout = view.findViewById(R.id.item_relative_main);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        FirmwareItem firmware = items.get(position);
        holder.titleText.setText(firmware.getName());
        holder.noteText.setText(firmware.getDescription());
        // For example, version "2.1" with uploaded date text d gives "Version 2.1 (d)".
        holder.versionText.setText("Version " + firmware.getVersion() + " ("+firmware.getUploadedDate()+")");
        if (firmware.isSelected()){
            holder.yesIcon.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift when
            // the mark moves.
            holder.yesIcon.setVisibility(View.INVISIBLE);
        }
        // The listener is replaced on every bind so a recycled row's click uses its current
        // position, not the one it was first built for.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag,"click : "+position);
                FirmwareItem item = items.get(position);
                selectedItem = item;
                selectItem(position);
            }
        });
        return view;
    }
}
