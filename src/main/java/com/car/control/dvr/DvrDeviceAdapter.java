/*
 * Builds each dialog row from whatever object sits at its position: a DvrHeaderItem becomes a
 * grey, bold TextView that can't be clicked, while a DeviceItem or NetworkDevice becomes a
 * CheckBox whose mark and weight come from the setters. The setters only store values and trigger
 * nothing, so the owner sets them before the list draws or calls notifyDataSetChanged afterwards.
 * Each getView builds a new view and ignores convertView.
 */
package com.car.control.dvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.car.control.cloud.CloudDialogs;
import com.car.control.cloud.DeviceItem;
import com.car.control.util.NetworkListener.NetworkDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device dialogs: headers, which can't be picked, bound devices (alias or id, and
 * model) and heard devices (name and serial). The current bound device and the selected heard
 * device are shown in bold, bound devices heard on the LAN in green.
 */
public class DvrDeviceAdapter extends BaseAdapter {

    /**
     * Text colour of bound devices whose id is among lanSerials.
     */
    private static final int LAN_COLOR = 0xFF2E7D32;

    public static class DvrHeaderItem {

        private final String title;

        public DvrHeaderItem(String title) {
            this.title = title;
        }

    }

    private final Context context;
    /**
     * Any mix of DvrHeaderItem, DeviceItem and NetworkDevice; anything else fails its cast in
     * getView.
     */
    private final List<?> items;
    /**
     * Starts empty so contains works before setLanSerials is called.
     */
    private List<String> lanSerials = new ArrayList<>();
    private String currentId = "";
    private String selectedId = "";
    //whether the selected device is among the heard rows
    private boolean checked;
    private boolean showCheck;
    private boolean multiSelect;
    private int listMode;

    public DvrDeviceAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
    }

    public void setLanSerials(List<String> lanSerials) {
        this.lanSerials = lanSerials;
    }

    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setShowCheck(boolean showCheck) {
        this.showCheck = showCheck;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; CloudDialogsTest passes it as both.
        return position;
    }

    /**
     * Returning false makes the ListView ask isEnabled per row, which keeps headers from being
     * clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(items.get(position) instanceof DvrHeaderItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        // 12 dp converted to pixels; headers use half of it vertically, so 6 dp.
        int padding = CloudDialogs.dpToPx(context, 12);
        if (item instanceof DvrHeaderItem) {
            TextView header = new TextView(context);
            header.setText(((DvrHeaderItem) item).title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setBackgroundColor(Color.LTGRAY);
            header.setTextColor(Color.BLACK);
            header.setPadding(padding, padding / 2, padding, padding / 2);
            return header;
        }
        CheckBox row = new CheckBox(context);
        boolean marked;
        if (item instanceof DeviceItem) {
            DeviceItem device = (DeviceItem) item;
            row.setText(device.getName() + "\n" + device.getType());
            // Checked and bold only for the bound device whose id is current.
            marked = device.getDeviceId().equals(currentId);
            // Green when the bound id is also the serial of a device in lanSerials.
            if (lanSerials.contains(device.getDeviceId())) {
                row.setTextColor(LAN_COLOR);
            }
        } else {
            // Every item that is neither header nor DeviceItem is taken for a heard device.
            NetworkDevice device = (NetworkDevice) item;
            row.setText(device.name + "\n" + device.serial);
            // Needs both the checked flag and a serial match, so a selected id alone marks
            // nothing.
            marked = checked && device.serial.equals(selectedId);
        }
        row.setChecked(marked);
        row.setTypeface(marked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Hiding the box leaves the row a CheckBox, checked or not, only without its drawable.
        if (!showCheck) {
            row.setButtonDrawable(null);
        }
        // The row itself takes no touch, so the list's item click fires.
        row.setFocusable(false);
        row.setClickable(false);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

}
