/*
 * Wraps one NetworkListener in a lazily created singleton: start begins listening, and the two
 * getters return its devices either unfiltered or limited to the last five seconds. The selected
 * device lives in a static, set directly or by matching a bound id against the LAN list.
 */
package com.car.control.dvr;

import com.car.control.util.NetworkListener;
import com.car.control.util.NetworkListener.NetworkDevice;

import java.util.List;

/**
 * Knows the dashcams heard on the LAN and the one selected to work with.
 */
public class DvrManager {

    /**
     * A device that announced itself within this many milliseconds is still on the LAN; dashcams
     * announce every second.
     */
    private static final long LAN_TIMEOUT = 5000;

    private static DvrManager instance;
    private static NetworkDevice selectedDevice;
    private final NetworkListener listener = new NetworkListener();

    /**
     * synchronized so two first calls can't create two managers with two listeners.
     */
    public static synchronized DvrManager getInstance() {
        if (instance == null) {
            instance = new DvrManager();
        }
        return instance;
    }

    public void start() {
        listener.start();
    }

    //every device heard since the start
    public List<NetworkDevice> getSearchedDevices() {
        return listener.getDevices();
    }

    //the devices still on the LAN
    public List<NetworkDevice> getLanDevices() {
        // With 5000 ms, a device last heard 4 s ago is listed and one heard 6 s ago is not.
        return listener.getDevicesHeardWithin(LAN_TIMEOUT);
    }

    public static NetworkDevice getSelectedDevice() {
        return selectedDevice;
    }

    public void selectDevice(NetworkDevice device) {
        selectedDevice = device;
    }

    /**
     * Selects the LAN device whose serial is the bound device's id, or none when it isn't on the
     * LAN.
     */
    public void selectBondDevice(String deviceId) {
        // Cleared first, so no match leaves nothing selected rather than the previous device.
        selectedDevice = null;
        for (NetworkDevice device : getLanDevices()) {
            if (device.serial.equals(deviceId)) {
                selectedDevice = device;
            }
        }
    }

}
