/*
 * Drives KadoLinkModule through its JavaScript-facing methods, with Robolectric standing in for
 * Bluetooth, the clock, broadcasts and location. Thermometer builds advertisement frames, and
 * advertise feeds them straight into the scan callback that the module registered, even after
 * discovery stops. Events emitted to JavaScript are collected as plain maps in events. Time moves
 * only through advance, and broadcasts reach their receivers only when broadcast idles the main
 * looper. tearDown destroys any reader the module created.
 */
package com.dalvirix.myketolife.kadolink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dalvirix.myketolife.MainApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import device.Thermometer;

/** KadoLink as JavaScript uses it: the module from MainApplication's host, its callbacks and events. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brirotro.vdireaderimpl")
public class KadoLinkModuleTest {
    /**
     * The sensor id in the form the module reports it as deviceId; every frame is advertised from
     * MAC.
     */
    static final String ID = "C05/00000123";
    static final String MAC = "AA:BB:CC:00:01:23";
    /**
     * The period that the silent-sensor test aligns the uptime clock to.
     */
    static final int INTERVAL = 16000;

    final Thermometer sensor = new Thermometer(ID);
    /**
     * A concurrent list, since the silent-sensor test polls it with Thread.sleep while events may
     * be added from another thread.
     */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    MainApplication app;
    BluetoothAdapter adapter;
    KadoLinkModule module;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactContext react = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // Registered before the module is fetched, so every emit lands here. Any event name other
        // than EVENT_BLE_LIST fails the assertion inside emit.
        react.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            assertEquals("EVENT_BLE_LIST", name);
            events.add(((WritableNativeMap) data).toHashMap());
        });
        module = (KadoLinkModule) react.getNativeModule("KadoLink");
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts enabled; tests that need it off turn it off themselves.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Null when no test step made the module create a reader.
        if (module.mReader != null) {
            module.mReader.destroy();
        }
    }

    /**
     * Takes the first callback argument as a JSON string; null if the method never called back.
     */
    private static String result(Consumer<Callback> method) {
        String[] result = new String[1];
        method.accept(args -> result[0] = (String) args[0]);
        return result[0];
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private ScanCallback discover() {
        // discoverNewDevices refuses to scan without coarse location permission.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("{\"success\":true}", result(module::discoverNewDevices));
        // Fails with IndexOutOfBoundsException if no scan callback was registered.
        return new ArrayList<>(scanner().getScanCallbacks()).get(0);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private void advertise(ScanCallback callback, int rssi, byte[] frame) {
        // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; the frame is parsed into a ScanRecord from
        // the device at MAC, with the given rssi and a timestamp of 0.
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(frame), rssi, 0));
    }

    private static void advance(long millis) {
        // Moves Robolectric's clock, which SystemClock.uptimeMillis reads, without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the queued receivers before this returns.
        shadowOf(getMainLooper()).idle();
    }

    private List<Object> cases() {
        List<Object> cases = new ArrayList<>();
        events.forEach(event -> cases.add(event.get("case")));
        return cases;
    }

    @Test
    public void checkPermissionsBLENeedsBothBluetoothPermissions() {
        // Location needs only coarse location, while bluetooth stays false until both BLUETOOTH
        // and BLUETOOTH_ADMIN are granted.
        assertEquals("{\"location\":false,\"bluetooth\":false}", result(module::checkPermissionsBLE));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH);
        assertEquals("{\"location\":true,\"bluetooth\":false}", result(module::checkPermissionsBLE));
        grant(Manifest.permission.BLUETOOTH_ADMIN);
        assertEquals("{\"location\":true,\"bluetooth\":true}", result(module::checkPermissionsBLE));
    }

    @Test
    public void discoverNewDevicesAnswersWhyItCannotScan() {
        assertEquals("{\"success\":false,\"error\":\"Location is not enabled\"}", result(module::discoverNewDevices));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        assertEquals("{\"success\":false,\"error\":\"Bluetooth is not enabled\"}", result(module::discoverNewDevices));
        // The adapter is now both disabled and unsupported, and the unsupported message wins, so
        // support is checked before enabled state.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("{\"success\":false,\"error\":\"System does not support such bluetooth devices\"}", result(module::discoverNewDevices));
        // None of the refused calls left a scan running.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void discoveredSensorsAreSentAsEventsUntilDiscoveryStops() {
        ScanCallback callback = discover();
        // fwVersionInfo comes back as "100", the value given to temperatureFrame as battery.
        advertise(callback, -50, sensor.temperatureFrame(100, 25f));
        // The second sensor, with another id and a weaker signal, produces no event.
        advertise(callback, -80, new Thermometer("D07/00004567").temperatureFrame(90, 25f));
        assertEquals(List.of(Map.of("case", "onNewDeviceDiscovered", "deviceId", ID, "fwVersionInfo", "100",
                "macAddress", MAC, "rssi", -50)), events);
        module.stopDiscoveringDevices();
        // Stopping discovery unregisters the scan callback.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void temperatureListenSendsUpdatesWithBothOffsetsUntilStopped() {
        // A user offset of 0.5 stored under the sensor id before listening starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat(ID + "V200UserOffsetPrefix", 0.5f).commit();
        ScanCallback callback = discover();
        module.stopDiscoveringDevices();
        module.startTemperatureListen(ID);
        advance(11000);
        // The factory offset frame goes first, so it is known when the temperature arrives.
        advertise(callback, -50, sensor.offsetFrame(-0.05f));
        advertise(callback, -50, sensor.temperatureFrame(80, 36.5f));
        // 36.5 raw + 0.5 user offset - 0.05 factory offset = 36.95. It is removed and compared
        // with a tolerance because it is a float sum; the rest is compared exactly.
        assertEquals(36.95, (double) events.get(0).remove("finalTemperature"), 0.0001);
        assertEquals(List.of(Map.of("case", "onTemperatureUpdated", "deviceId", ID, "rawTemperature", 36.5,
                "batteryPercent", 80, "rssi", -50)), events);

        module.stopTemperatureListen();
        advance(11000);
        advertise(callback, -50, sensor.temperatureFrame(80, 36.5f));
        // After stopping, the same frame adds no event.
        assertEquals(1, events.size());
    }

    @Test
    public void warmUpSendsTheLowTemperatureAlarmThenTheStableNotice() {
        ScanCallback callback = discover();
        module.startTemperatureListen(ID);
        float[] temperatures = {25f, 31.5f, 31f, 30.5f, 35f};
        // Delays add up to samples at 11, 111, 261, 411 and 611 seconds.
        long[] seconds = {11, 100, 150, 150, 200};
        for (int i = 0; i < temperatures.length; i++) {
            advance(seconds[i] * 1000);
            advertise(callback, -50, sensor.temperatureFrame(80, temperatures[i]));
        }
        // Only the status events are compared, in the order they were sent.
        events.removeIf(event -> event.get("case").equals("onTemperatureUpdated"));
        assertEquals(List.of(Map.of("case", "onTemperatureAbnormalStatusUpdate", "deviceId", ID),
                Map.of("case", "onTemperatureStatusStable", "s", "Stable Temp")), events);
    }

    @Test
    public void aSilentSensorIsReportedMissedThenLost() throws InterruptedException {
        discover();
        module.stopDiscoveringDevices();
        // 2500 ms before the next expected sample: the missed check runs 5000 ms later
        advance(INTERVAL - 2500 - SystemClock.uptimeMillis() % INTERVAL);
        module.startTemperatureListen(ID);
        // Waits up to 80 × 100 ms = 8 seconds of real time, stopping at the first event.
        for (int i = 0; i < 80 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(Map.of("case", "onTemperatureMissed", "deviceId", ID)), events);

        // 20 × 16000 = 320000 ms with no sample before the two broadcasts.
        advance(20 * INTERVAL);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent("WakeUpClock"));
        assertEquals(Map.of("case", "onDeviceLost", "deviceId", ID), events.get(events.size() - 1));
    }

    @Test
    public void phoneBluetoothAndLocationTurningOffAreSent() {
        discover();
        Intent bluetooth = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same Intent is reused; putExtra overwrites the state between the two broadcasts.
        broadcast(bluetooth.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        broadcast(bluetooth.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(getMainLooper()).idle();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(getMainLooper()).idle();
        // Exactly these two events arrive, so only one of the two Bluetooth broadcasts is
        // reported, and enabling GPS reports nothing.
        assertEquals(List.of(Map.of("case", "phoneBluetoothOff", "s", "Blue tooth"),
                Map.of("case", "phoneLocationOff", "s", "LOCATION OFF")), events);
    }
}
