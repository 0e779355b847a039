/*
 * Implements the reader's listener for tests: each callback appends one text line to the shared
 * events list, and tests compare that list with expected lines in exact order, so a callback that
 * is extra, missing or out of order fails a comparison.
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.ArrayList;
import java.util.List;

/** Writes down each callback as a line, in the order of the reader's arguments. */
class RecordingListener implements VDICommonBleListener {
    /**
     * Package-visible so tests can read and clear it directly; VDIBleThermometerTest takes the
     * same list as its events field.
     */
    final List<String> events = new ArrayList<>();

    @Override
    public void onNewDeviceDiscovered(String deviceId, String batteryLevel, String macAddress, int rssi) {
        events.add("discovered " + deviceId + " " + batteryLevel + " " + macAddress + " " + rssi);
    }

    @Override
    public void onDeviceLost(String deviceId) {
        events.add("lost " + deviceId);
    }

    @Override
    public void onTemperatureUpdated(String deviceId, float rawTemperature, float correctedTemperature, int batteryLevel, int rssi, VDIType.VDI_TEMPERATURE_STATUS temperatureStatus) {
        // String.format uses the default locale, so expected strings such as "36.50" assume a dot
        // as decimal separator.
        events.add(String.format("updated %s %.2f %.2f %d %d %s", deviceId, rawTemperature, correctedTemperature, batteryLevel, rssi, temperatureStatus));
    }

    @Override
    public void phoneBluetoothOff() {
        events.add("bluetoothOff");
    }

    @Override
    public void phoneLocationOff() {
        events.add("locationOff");
    }

    @Override
    public void onTemperatureMissed(String deviceId) {
        events.add("missed " + deviceId);
    }

    @Override
    public void onTemperatureStatusStable() {
        events.add("stable");
    }

    @Override
    public void onTemperatureAbnormalStatusUpdate(String deviceId, VDIType.ABNORMAL_TEMPERATURE_STATUS abnormalTemperatureStatus) {
        events.add("abnormal " + deviceId + " " + abnormalTemperatureStatus);
    }
}
