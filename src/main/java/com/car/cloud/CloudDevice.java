/*
 * Plain holder for one devices-table row; CloudStore.getDevices fills all four fields from it.
 */
package com.car.cloud;

/**
 * A device bound to the cloud user: one row of the devices table of {@link CloudStore}.
 */
public class CloudDevice {

    public String deviceId;

    public String model;

    public int status;

    /**
     * Bit 0x4: the device has a subscription.
     */
    public int flags;

}
