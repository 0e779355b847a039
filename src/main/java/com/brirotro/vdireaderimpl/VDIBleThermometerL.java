/*
 * Controls Android LE scanning for the parent thermometer class and passes each scan result to its
 * onScanRecord. checkBle checks the location permission and the adapter and fetches the
 * BluetoothLeScanner; until it succeeds, startScan cannot start. While discovering, startScan
 * scans all advertisements. Otherwise it scans only when tracked devices exist, and it uses
 * filters built from the active devices' names unless any active device's name is unchanged. The
 * inherited scanning flag makes repeated startScan and stopScan calls return early.
 */
package com.brirotro.vdireaderimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.List;

public class VDIBleThermometerL extends VDIBleThermometer {

    /**
     * Only single results reach onScanRecord; batch results and scan failures are only logged.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            viLog.i("@@@VDIBleThermometerL", "onBatchScanResults");
        }
        @Override
        public void onScanFailed(int errorCode) {
            viLog.i("@@@VDIBleThermometerL", "onScanFailed: " + errorCode);
        }
        @Override
        public void onScanResult(int callBackType, ScanResult result)
        {
            viLog.i("@@@VDIBleThermometerL", "onScanResult callbackType: " + callBackType);
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            ScanRecord scanRecord = result.getScanRecord();
            byte[] scanRecordBytes = scanRecord.getBytes();

            VDIBleThermometerL.this.onScanRecord(device, rssi, scanRecordBytes);
        }
    };

    private BluetoothLeScanner bluetoothLeScanner = null;
    /**
     * Low-latency mode, used for every startScan call this class makes.
     */
    private ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

    @SuppressLint("NewApi")
    public VDIBleThermometerL(Context context) {
        super(context);

        viLog.i("@@@VDIBleThermometerL", "constructor");
    }

    @Override
    @SuppressLint("NewApi")
    public synchronized boolean startScan()
    {
        boolean canScan = true;
        // An already running scan is reported as started, without checking the adapter again.
        if (scanning) {
            return true;
        }

        if (bluetoothAdapter == null) {
            canScan = false;
            viLog.e("@@@VDIBleThermometerL", "null bluetooth adapter");
        }
        else if (!bluetoothAdapter.isEnabled()) {
            canScan = false;
            viLog.w("@@@VDIBleThermometerL", "adapter is disabled");
        }
        else if (bluetoothLeScanner == null) {
            canScan = false;
            viLog.e("@@@VDIBleThermometerL", "null Le scanner");
        }
        else {
            if (!discovering) {
                // Not discovering and no tracked devices means there is nothing to scan for.
                if (devices.size() <= 0) {
                    canScan = false;
                    viLog.i("@@@VDIBleThermometerL", "No device discovery and no device active temperature update now");
                }
                else {
                    // To check whether do startScan by device name
                    boolean needsFullScan = false;

                    // One active device whose name has not changed is enough to force an
                    // unfiltered scan. Inactive devices are skipped.
                    for (TemperatureEstimator e : devices) {
                        if (e.isActive()) {
                            if (!e.isNameChanged()) {
                                needsFullScan = true;
                            }
                        }
                    }
                    viLog.d("@@@VDIBleThermometerL", "lescanner need fully scan " + (needsFullScan ? "true" : "false"));
                    if (needsFullScan) {
                        bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
                    } else {
                        // Each active device adds two filters, one for its device name and one for
                        // its new name, both set as device addresses.
                        List<ScanFilter> filters = new ArrayList<>();
                        for (TemperatureEstimator e : devices) {
                            if (e.isActive()) {
                                filters.add(new ScanFilter.Builder().setDeviceAddress(e.getDeviceName()).build());
                                filters.add(new ScanFilter.Builder().setDeviceAddress(e.getNewName()).build());
                            }
                        }
                        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
                    }
                }
            }
            else {
                bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
            }
        }

        // canScan stays true only when the scanner's startScan was called, so the returned flag
        // reports whether a scan was requested.
        if (canScan)
        {
            viLog.i("@@@VDIBleThermometerL", "attempt to start LE scan");
            scanning = true;
        }

        return scanning;
    }

    @Override
    @SuppressLint("NewApi")
    public synchronized void stopScan()
    {
        // If the adapter is null, scanning stays true, so the next startScan returns early
        // without restarting. Switching Bluetooth off ends the scan, so it is no longer running.
        if (!scanning)
            return;

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                viLog.w("@@@VDIBleThermometerL", "adapter is disabled");
                scanning = false;
            }
            else if (bluetoothLeScanner != null) {
                viLog.i("@@@VDIBleThermometerL", "attemp to stop LE scan");

                bluetoothLeScanner.stopScan(scanCallback);
                scanning = false;
            }
            else {
                viLog.e("@@@VDIBleThermometerL", "null LE scanner");
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public VDIType.VDI_CHECKBLE_STATUS_TYPE checkBle() {
        viLog.d("@@@VDIBleThermometerL", "enableBLE ()");
        // From API 23, LE scan results require location permission, so it is checked before the
        // adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //location for scan is required for api23+

            if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
        }

        // The adapter is looked up again on each call, so a later call picks up a changed
        // Bluetooth state.
        bluetoothAdapter = context == null ? null : ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter == null)
           return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;

        if (!bluetoothAdapter.isEnabled()) {
            return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
        }
        // The scanner is fetched only when the adapter exists and is enabled. Earlier returns
        // leave any scanner from a previous call in place.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        return VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK;
    }

    @Override
    public void destroy() {
        viLog.d("@@@VDIBleThermometerL", "destroy");
        // The parent is torn down first, then this class's scanner and settings references are
        // dropped, so checkBle must run again to get a scanner.
        super.destroy();

        bluetoothLeScanner = null;
        scanSettings = null;
    }
}
