/*
 * Narrows DvrDeviceAdapter's rows to DeviceItem, so every row renders as a bound device with name
 * and type.
 */
package com.car.control.cloud;

import android.content.Context;

import com.car.control.dvr.DvrDeviceAdapter;

import java.util.List;

/**
 * The rows of the bound-devices list.
 */
public class DeviceAdapter extends DvrDeviceAdapter {

    public DeviceAdapter(Context context, List<DeviceItem> items) {
        super(context, items);
    }

}
