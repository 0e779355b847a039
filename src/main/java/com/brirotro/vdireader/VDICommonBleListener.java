package com.brirotro.vdireader;

/**
 * Callback set for device discovery, loss, temperature readings and phone Bluetooth or location
 * state.
 */
public interface VDICommonBleListener {

    void onNewDeviceDiscovered(String deviceId, String macAddress, String vendorId, int rssi);

    void onDeviceLost(String deviceId);

    /**
     * Temperatures are passed as floats in their original units, with both the calibrated and the
     * raw reading for the same sample and its sequence number.
     */
    void onTemperatureUpdated(String deviceId, float calibratedTemperature, float rawTemperature, int tempSequence, int timestamp, VDIType.VDI_TEMPERATURE_STATUS taStatus);

    void phoneBluetoothOff();

    void phoneLocationOff();

    void onTemperatureMissed(String deviceId);

    void onTemperatureStatusStable();

    void onTemperatureAbnormalStatusUpdate(String deviceId, VDIType.ABNORMAL_TEMPERATURE_STATUS abnormalTemperatureStatus);

}
