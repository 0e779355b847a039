/*
 * Declares the thermometer reader's contract: Bluetooth checks, lifecycle calls, device discovery,
 * temperature updates, the paired-device list and tuning values, with results delivered to the
 * listener given to setListener.
 */
package com.brirotro.vdireader;

import java.util.ArrayList;

/**
 * BLE thermometer reader: device discovery, the paired-device list and temperature updates, all
 * reported through a VDICommonBleListener.
 */
public interface VDICommonBleReader {

    /**
     * The tests require RESULT_OK here before a reader is used.
     */
    VDIType.VDI_CHECKBLE_STATUS_TYPE checkBle();

    void resume();

    void suspend();

    void destroy();

    void setListener(VDICommonBleListener listener);

    void setPairingRssi(int pairingRssi);

    int getPairingRssi();

    void startDeviceDiscovery();

    void stopDeviceDiscovery();

    void startTemperatureUpdate();

    void stopTemperatureUpdate();

    void setLostThreshold(int n);

    int getLostThreshold();

    void setCompensationTemperature(String deviceId, float compensationTemperature);

    void purgePDList();

    ArrayList<String> iteratePDList();

    int getPDListLength();

    boolean addPDList(String deviceId);

    boolean removePDList(String deviceId);

}
