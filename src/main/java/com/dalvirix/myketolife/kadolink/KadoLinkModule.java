/*
 * Bridges JavaScript calls to a BLE thermometer reader. discoverNewDevices builds the reader,
 * registers a listener and starts scanning, then reports setup success or an error text through
 * its Callback. Device and temperature results arrive later, asynchronously, as EVENT_BLE_LIST
 * events sent through the static context the constructor keeps. The mReader field is shared state
 * set only by discoverNewDevices, so stopDiscoveringDevices, startTemperatureListen and
 * stopTemperatureListen depend on it having run first. checkPermissionsBLE does not touch the
 * reader and only reads permission state.
 */
package com.dalvirix.myketolife.kadolink;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDICommonBleReader;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.VDIBleThermometer;
import com.brirotro.vdireaderimpl.VDIBleThermometerL;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native bridge to a BriroTro BLE thermometer reader; every callback result reaches
 * JavaScript either as a JSON string through a Callback or as an EVENT_BLE_LIST device event whose
 * "case" field names the listener method.
 */
public class KadoLinkModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BRIROTRO : ";
    /**
     * Static so that the static emitDeviceEvent can reach it; each new module instance overwrites
     * it, so events go through the context of the most recently constructed module.
     */
    private static ReactApplicationContext reactContext;


    public static final String REACT_CLASS = "KadoLink";

    /**
     * Null until discoverNewDevices runs, then destroyed and replaced on each later call; the
     * start and stop methods call it without a null check.
     */
    VDICommonBleReader mReader = null;

    public KadoLinkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Assigns the static field through this; the base class also keeps the context, which
        // discoverNewDevices reads back with getReactApplicationContext.
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.KadoLink, so the JS side must use this
        // exact name.
        return REACT_CLASS;
    }

    @ReactMethod
    public void exampleMethod() {
    }


    @Override
    public Map<String, Object> getConstants() {
        // The returned entries appear as fields on the JS module object, e.g.
        // KadoLink.EXAMPLE_CONSTANT reads "example".
        final Map<String, Object> constants = new HashMap<>();
        constants.put("EXAMPLE_CONSTANT", "example");

        return constants;
    }

    /**
     * Delivers eventData to JS listeners registered for eventName; every listener callback below
     * passes "EVENT_BLE_LIST", so JS tells them apart by the "case" key.
     */
    private static void emitDeviceEvent(String eventName, @Nullable WritableMap eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }

    @ReactMethod
    public void checkPermissionsBLE(final Callback callback) {

        JSONObject messageObj = new JSONObject();
        boolean permissionGrantedLocation = true;
        boolean permissionGrantedBLE = true;

        // Below API 23 permissions are granted at install time, so both flags keep their initial
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have COARSE LOCATION Permission
            permissionGrantedLocation = reactContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Bluetooth counts as granted only when both BLUETOOTH and BLUETOOTH_ADMIN are
            // granted.
            if (reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED || reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                permissionGrantedBLE = false;
            else
                permissionGrantedBLE = true;

        }

        // A JSONException only prints a stack trace, and the callback still receives whatever keys
        // were added.
        try {
            messageObj.put("location", permissionGrantedLocation);
            messageObj.put("bluetooth", permissionGrantedBLE);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        callback.invoke(messageObj.toString());
    }

    @ReactMethod
    public void discoverNewDevices(final Callback callback) {
        JSONObject messageObj = new JSONObject();
        // The reader of an earlier call stops scanning and reporting before it is replaced.
        if (mReader != null) {
            mReader.destroy();
        }
        // API 21 and above get the VDIBleThermometerL reader, and older versions get
        // VDIBleThermometer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mReader = new VDIBleThermometerL(getReactApplicationContext());
        } else {
            mReader = new VDIBleThermometer(getReactApplicationContext());
        }

        // Register Listener
        mReader.setListener(new VDICommonBleListener() {
            @Override
            public void onNewDeviceDiscovered(String deviceId, String batteryLevel, String macAddress, int rssi) {
                Log.d(TAG, "onNewDeviceDiscovered");
                // Each callback builds a fresh map with "case" set to its own method name, so a
                // single JS listener can dispatch on it.
                WritableMap params = new WritableNativeMap();
                params.putString("case", "onNewDeviceDiscovered");
                params.putString("deviceId", deviceId);
                params.putString("fwVersionInfo", batteryLevel);
                params.putString("macAddress", macAddress);
                params.putInt("rssi", rssi);
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void onTemperatureUpdated(String deviceId, float rawTemperature,
                                             float correctedTemperature, int batteryLevel, int rssi,
                                             VDIType.VDI_TEMPERATURE_STATUS temperatureStatus) {
                Log.d(TAG, "onTemperatureUpdated");
                WritableMap params = new WritableNativeMap();
                params.putString("case", "onTemperatureUpdated");
                params.putString("deviceId", deviceId);
                // The float readings are widened to double, the only floating type a WritableMap
                // stores; the corrected value goes out as finalTemperature.
                params.putDouble("rawTemperature", rawTemperature);
                params.putDouble("finalTemperature", correctedTemperature);
                params.putInt("batteryPercent", batteryLevel);
                params.putInt("rssi", rssi);
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void onDeviceLost(String deviceId) {
                Log.d(TAG, "onDeviceLost");
                WritableMap params = new WritableNativeMap();
                params.putString("deviceId", deviceId);
                params.putString("case", "onDeviceLost");
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void onTemperatureMissed(String deviceId) {
                Log.d(TAG, "onTemperatureMissed");
                WritableMap params = new WritableNativeMap();
                params.putString("deviceId", deviceId);
                params.putString("case", "onTemperatureMissed");
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void phoneBluetoothOff() {
                Log.d(TAG, "phoneBluetoothOff");
                // Events with no device carry a fixed text under "s" in place of deviceId.
                WritableMap params = new WritableNativeMap();
                params.putString("s", "Blue tooth");
                params.putString("case", "phoneBluetoothOff");
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void phoneLocationOff() {
                Log.d(TAG, "phoneLocationOff");
                WritableMap params = new WritableNativeMap();
                params.putString("s", "LOCATION OFF");
                params.putString("case", "phoneLocationOff");
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void onTemperatureAbnormalStatusUpdate(String deviceId, VDIType.ABNORMAL_TEMPERATURE_STATUS abnormalStatus) {
                Log.d(TAG, "onTemperatureAbnormalStatusUpdate");
                WritableMap params = new WritableNativeMap();
                params.putString("deviceId", deviceId);
                params.putString("case", "onTemperatureAbnormalStatusUpdate");
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }

            @Override
            public void onTemperatureStatusStable() {
                Log.d(TAG, "onTemperatureStatusStable");
                WritableMap params = new WritableNativeMap();
                params.putString("s", "Stable Temp");
                params.putString("case", "onTemperatureStatusStable");
                emitDeviceEvent("EVENT_BLE_LIST", params);
            }
        });

        // Discovery starts only on RESULT_OK; otherwise the new reader stays assigned, with its
        // listener, but does not scan.
        if (mReader.checkBle() == VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK) {
            mReader.startDeviceDiscovery();

            try {
                messageObj.put("success", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String errMsg = "Something went wrong";
            // checkBle is queried again to choose the message; e.g. SYSTEM_LOCATION_NOT_ENABLED
            // yields {"success":false,"error":"Location is not enabled"}, and any other status
            // keeps the generic text.
            switch (mReader.checkBle()) {
                case SYSTEM_BLE_NOT_ENABLED:
                    errMsg = "Bluetooth is not enabled";
                    break;
                case SYSTEM_NOT_SUPPORT_BLE:
                    errMsg = "System does not support such bluetooth devices";
                    break;
                case SYSTEM_LOCATION_NOT_ENABLED:
                    errMsg = "Location is not enabled";
                    break;
                default:
                    errMsg = "Something went wrong";

                    break;
            }

            try {
                messageObj.put("success", false);
                messageObj.put("error", errMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached from both branches, so each call that gets this far replies exactly once.
        callback.invoke(messageObj.toString());
    }

    @ReactMethod
    public void stopDiscoveringDevices() {
        Log.d(TAG, "stopDiscoveringDevices");
        // Ends scanning only; temperature updates begun by startTemperatureListen are ended by
        // stopTemperatureListen.
        mReader.stopDeviceDiscovery();
    }

    @ReactMethod
    public void stopTemperatureListen() {
        Log.d(TAG, "stopTemperatureListen");
        mReader.stopTemperatureUpdate();
    }

    @ReactMethod
    public void startTemperatureListen(String deviceId) {
        Log.d(TAG, "startTemperatureListen : " + deviceId);

        // Add your device to the PDList
        mReader.purgePDList();
        mReader.addPDList(deviceId);

        //Start Temperature Update
        mReader.startTemperatureUpdate();
    }

}
