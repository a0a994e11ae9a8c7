/*
 * Builds the device-picking dialogs and the unread badge used by the cloud screens.
 * showDeviceSelectDialog merges the account's bound cloud devices with devices found on the
 * network by DvrManager, under two headers. A tap there either makes a bound device current in the
 * CloudStore and DvrManager, or selects a network device. showDeviceSelectList offers only bound
 * devices and reports a changed choice through BondDeviceListener. The static bondMode flag
 * records which of the two dialogs handled the last tap, and showListDialog and dpToPx are small
 * helpers.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;

import com.bcgogo.gszn.R;
import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStore;
import com.car.control.dvr.DvrDeviceAdapter;
import com.car.control.dvr.DvrManager;
import com.car.control.util.NetworkListener.NetworkDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudDialogs {


    /**
     * Exactly one argument is non-null: the bound item when a cloud device was tapped, otherwise
     * the network device.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceItem bondItem, NetworkDevice item);
    }

    /**
     * Set to false by a tap in showDeviceSelectDialog and to true by a tap in
     * showDeviceSelectList.
     */
    public static boolean bondMode;

    /**
     * mode is passed unchanged to the adapter's list mode; the rows are headers, DeviceItem rows
     * and NetworkDevice rows in one Object list, and the click handler tells them apart by type.
     */
    public static void showDeviceSelectDialog(Context act, int mode, final DeviceSelectListener listener) {
        Map<String, String> devices = new HashMap<>();
        List<DeviceItem> itemList = new ArrayList<>();
        String selectedId = "";
        CloudStore store = CloudConfig.getStore();
        CloudDevice device = null;
        if (store != null) {
            device = store.getCurrentDevice();
            ArrayList<CloudDevice> cloudDevices = store.getDevices();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
            for (CloudDevice dev : cloudDevices) {
                DeviceItem item = new DeviceItem(null, dev.deviceId);
                // Aliases are stored in default shared preferences keyed by the device id itself;
                // an empty value means no alias, so the row keeps its plain id.
                String alias = sp.getString(dev.deviceId, "");
                if (!alias.equals("")) {
                    item.setAlias(alias);
                }
                item.setType(dev.model);
                item.setStatus(dev.status);
                itemList.add(item);
            }
        }
        if (device == null) {
            selectedId = "";
        } else {
            selectedId = device.deviceId;
        }

        // Row order is the bound-device header, each bound device, the available-device header,
        // then network devices; the click position indexes this same list.
        List<Object> items = new ArrayList<>();
        items.add(new DvrDeviceAdapter.DvrHeaderItem(act.getString(R.string.title_bond_device)));
        items.addAll(itemList);
        items.add(new DvrDeviceAdapter.DvrHeaderItem(act.getString(R.string.title_available_device)));


        final List<NetworkDevice> searchedDevices = DvrManager.getInstance().getSearchedDevices();
        List<NetworkDevice> filteredDevices = new ArrayList<>();
        final List<NetworkDevice> LANDevices = DvrManager.getInstance().getLanDevices();
        // The LAN serials are only handed to the adapter through setLanSerials; the LAN devices
        // themselves are not added as rows.
        List<String> LANDevSNList = new ArrayList<>();
        for (NetworkDevice ndev : LANDevices) {
            LANDevSNList.add(ndev.serial);
        }

        // Searched devices are filtered against bound ids only when a current cloud device exists.
        // With no current device, every searched device is listed, including ones already bound,
        // and filteredDevices stays empty.
        if (device != null) {
            List<String> ids = new ArrayList<>();
            for (DeviceItem devItem : itemList){
                ids.add(devItem.getDeviceId());
            }
            for (NetworkDevice ndev : searchedDevices) {
                if (!ids.contains(ndev.serial)) {
                    filteredDevices.add(ndev);
                }
            }
            // When every searched device is already bound, a placeholder NetworkDevice built from
            // resource strings keeps the available section from being empty; it is not in
            // searchedDevices, so tapping it selects nothing.
            if (filteredDevices.size() == 0) {
                NetworkDevice emptydev = new NetworkDevice();
                emptydev.name = act.getString(R.string.tip_no_searched_device);
                emptydev.serial = act.getString(R.string.no_recorder);
                emptydev.model = act.getString(R.string.no_recorder);
                filteredDevices.add(emptydev);
            }
            items.addAll(filteredDevices);
        } else {
            items.addAll(searchedDevices);
        }


        ListView lv = new ListView(act);
        DvrDeviceAdapter adapter = new DvrDeviceAdapter(act, items);
        Log.d("CloudUtil", "showAllDeviceSelectList: LANDevSNList=" + LANDevSNList);
        adapter.setLanSerials(LANDevSNList);
        // currentId carries the cloud account's current device, while selectedId carries
        // DvrManager's selected network device; the two are set separately and may differ.
        adapter.setCurrentId(selectedId);
        NetworkDevice selectDevice = DvrManager.getSelectedDevice();
        String selectid = "";
        if (selectDevice != null) selectid = selectDevice.serial;
        adapter.setSelectedId(selectid);
        // The loop stops at the first match, so checked ends true if the selected serial appears
        // among filteredDevices and false otherwise; when filteredDevices is empty, setChecked is
        // never called.
        if (selectDevice != null) {
            for (NetworkDevice netdev : filteredDevices) {

                if (selectDevice.serial.equals(netdev.serial)) {
                    adapter.setChecked(true);
                    break;
                } else {
                    adapter.setChecked(false);
                }
            }
        }
        adapter.setShowCheck(false);
        adapter.setMultiSelect(false);
        adapter.setListMode(mode);
        lv.setAdapter(adapter);

        AlertDialog.Builder adb = new AlertDialog.Builder(act);
        adb.setTitle(R.string.ip_setting);
        adb.setView(lv);
        adb.setNegativeButton(R.string.cancel, null);
        final Dialog dialog = adb.create();
        dialog.show();

        // selectedId is reassigned above, so it is not effectively final; the anonymous listener
        // needs this final copy to read it.
        final String initialId = selectedId;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog is dismissed on every tap, including taps on header rows, which
                // change nothing else.
                bondMode = false;
                dialog.dismiss();

                Object item = items.get(i);
                if (item instanceof DeviceItem) {
                    DeviceItem deviceItem = (DeviceItem) item;
                    // The store's current device changes only when a different bound device is
                    // picked, but DvrManager.selectBondDevice and the listener run even when the
                    // current device is tapped again.
                    if (!initialId.equals(deviceItem.getDeviceId())) {
                        CloudStore cloudStore = CloudConfig.getStore();
                        if (cloudStore != null) {
                            ArrayList<CloudDevice> devices = cloudStore.getDevices();
                            for (CloudDevice device : devices) {
                                if (device.deviceId.equals(deviceItem.getDeviceId())) {
                                    cloudStore.setCurrentDevice(device);
                                    break;
                                }
                            }
                        }
                    }
                    DvrManager.getInstance().selectBondDevice(deviceItem.getDeviceId());
                    if (listener != null) {
                        listener.onDeviceSelected(deviceItem, null);
                    }
                } else if (item instanceof NetworkDevice && searchedDevices.contains(item)) {
                    NetworkDevice netItem = (NetworkDevice) item;
                    DvrManager.getInstance().selectDevice(netItem);
                    if (listener != null) {
                        listener.onDeviceSelected(null, netItem);
                    }
                }
            }
        });
    }

    /**
     * act must be an Activity that hosts btnId, and the button must have a ViewGroup parent; a
     * missing button is simply ignored.
     */
    public static void showUnreadBadge(Context act, int btnId) {
        Activity activity = (Activity) act;
        View btn = activity.findViewById(btnId);
        if (btn == null) return;

        ImageView badge = new ImageView(act);
        badge.setScaleType(ImageView.ScaleType.FIT_XY);
        badge.setImageResource(R.drawable.notify_unread_messages);
        ViewGroup.LayoutParams params = btn.getLayoutParams();

        // The button is swapped for a FrameLayout at the same child index with the button's old
        // layout params, then placed inside that frame, so the badge can overlap its top-right
        // corner without shifting the surrounding layout.
        FrameLayout frameLayout = new FrameLayout(act);
        ViewGroup group = (ViewGroup) btn.getParent();
        int index = group.indexOfChild(btn);
        group.removeView(btn);
        group.addView(frameLayout, index, params);
        frameLayout.addView(btn);

        LayoutParams fParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        fParams.gravity = Gravity.TOP | Gravity.RIGHT;
        int margin = dpToPx(act, 10);
        fParams.setMargins(0, margin, margin, 0);
        // The badge is a 6dp square inset 10dp from the top and right edges of the button's frame.
        fParams.width = dpToPx(act, 6);
        fParams.height = dpToPx(act, 6);
        frameLayout.addView(badge, fParams);
        group.invalidate();
    }

    /**
     * Unlike showDeviceSelectDialog, there are no headers or network devices here; rows map
     * one-to-one onto itemList, so the click position indexes itemList directly.
     */
    public static void showDeviceSelectList(final Context act, int mode, final BondDeviceListener listener) {
        List<DeviceItem> itemList = new ArrayList<>();
        CloudStore store = CloudConfig.getStore();
        CloudDevice device = null;
        if (store != null) {
            device = store.getCurrentDevice();
            ArrayList<CloudDevice> devices = store.getDevices();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
            for (CloudDevice dev : devices) {
                DeviceItem item = new DeviceItem(null, dev.deviceId);
                String alias = sp.getString(dev.deviceId, "");
                if (!alias.equals("")) {
                    item.setAlias(alias);
                }
                item.setType(dev.model);
                itemList.add(item);
            }
        }
        String selectedId = "";
        if (device == null) {
            selectedId = "";
        } else {
            selectedId = device.deviceId;
        }

        ListView lv = new ListView(act);
        DeviceAdapter adapter = new DeviceAdapter(act, itemList);
        adapter.setCurrentId(selectedId);
        adapter.setShowCheck(false);
        adapter.setMultiSelect(false);
        adapter.setListMode(mode);
        lv.setAdapter(adapter);

        AlertDialog.Builder adb = new AlertDialog.Builder(act);
        adb.setTitle(R.string.title_bond_device);
        adb.setView(lv);
        adb.setNegativeButton(R.string.cancel, null);
        final Dialog dialog = adb.create();
        dialog.show();

        final String initialId = selectedId;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                bondMode = true;
                dialog.dismiss();

                DeviceItem item = itemList.get(i);
                // Re-tapping the current device only dismisses the dialog; the listener hears only
                // about an actual change of bound device.
                if (!initialId.equals(item.getDeviceId())) {
                    CloudStore cloudStore = CloudConfig.getStore();
                    if (cloudStore != null) {
                        ArrayList<CloudDevice> devices = cloudStore.getDevices();
                        for (CloudDevice device : devices) {
                            if (device.deviceId.equals(item.getDeviceId())) {
                                cloudStore.setCurrentDevice(device);
                                break;
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onBondDevice(item);
                    }
                }
            }
        });
    }

    public interface BondDeviceListener {
        void onBondDevice(DeviceItem item);
    }

    /**
     * Each tap dismisses the dialog and then forwards the original click arguments, so the
     * position refers to an index in itemStrings.
     */
    public static void showListDialog(Context act, String title, String[] itemStrings, final AdapterView.OnItemClickListener listener) {
        ListView lv = new ListView(act);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(act,
                android.R.layout.simple_list_item_1, itemStrings);
        lv.setAdapter(adapter);

        AlertDialog.Builder adb = new AlertDialog.Builder(act);
        adb.setTitle(title);
        adb.setView(lv);
        adb.setNegativeButton(R.string.cancel, null);
        final Dialog dialog = adb.create();
        dialog.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(adapterView, view, i, l);
                }
            }
        });
    }


    /**
     * The result is truncated toward zero: at a density of 1.5, 10dp gives 15px, while 3dp gives
     * 4.5, which becomes 4.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

}
