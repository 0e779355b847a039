package com.brirotro.vdireader;

/**
 * Callback set for device discovery, loss, temperature readings and phone Bluetooth or location
 * state.
 */
public interface VDICommonBleListener {

    void onNewDeviceDiscovered(String deviceId, String batteryLevel, String macAddress, int rssi);

    void onDeviceLost(String deviceId);

    /**
     * Temperatures are passed as floats in degrees, with both the raw and the corrected reading
     * for the same sample, the battery level and the signal strength.
     */
    void onTemperatureUpdated(String deviceId, float rawTemperature, float correctedTemperature, int batteryLevel, int rssi, VDIType.VDI_TEMPERATURE_STATUS temperatureStatus);

    void phoneBluetoothOff();

    void phoneLocationOff();

    void onTemperatureMissed(String deviceId);

    void onTemperatureStatusStable();

    void onTemperatureAbnormalStatusUpdate(String deviceId, VDIType.ABNORMAL_TEMPERATURE_STATUS abnormalTemperatureStatus);

}
