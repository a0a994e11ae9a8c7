/*
 * Mutable model of one bound device: the id and LAN device are fixed at construction, while alias,
 * type and status are set afterwards.
 */
package com.car.control.cloud;

import com.car.control.util.NetworkListener.NetworkDevice;

/**
 * A bound device as listed in the device dialogs.
 */
public class DeviceItem {

    private final NetworkDevice device;
    private final String deviceId;
    /**
     * Null means no alias, so getName falls back to the id.
     */
    private String alias;
    private String type;
    private int status;

    public DeviceItem(NetworkDevice device, String deviceId) {
        this.device = device;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    //the alias when one is kept, else the device id
    public String getName() {
        return alias != null ? alias : deviceId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getType() {
        // DvrDeviceAdapter shows this as the second line of the row, under getName.
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
