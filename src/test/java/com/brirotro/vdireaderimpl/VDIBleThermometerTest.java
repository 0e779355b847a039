/*
 * Exercises VDIBleThermometerL, and once VDIBleThermometer, against Robolectric's Bluetooth,
 * clock, alarm and broadcast shadows, with device.Thermometer producing the advertisement bytes.
 * Frames are handed to onScanRecord directly, while scan registration is checked through the
 * shadow scanner's callbacks. Robolectric's clock drives the 11 s gap between accepted samples and
 * the missed-sample checks, so tests advance it explicitly; listen puts ID on the list, starts
 * updates and moves past the first gap. A RecordingListener collects every callback for exact
 * comparison, and tearDown destroys the reader so the scans and receivers it registered end with
 * each test.
 */
package com.brirotro.vdireaderimpl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brirotro.vdireader.VDIType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import device.Thermometer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brirotro.vdireaderimpl")
public class VDIBleThermometerTest {
    static final String ID = "C05/00000123";
    static final String FAR_ID = "D07/00004567";
    static final String MAC = "AA:BB:CC:00:01:23";
    static final String MAC2 = "AA:BB:CC:00:45:67";
    /**
     * The expected sample spacing in ms: three intervals without a sample bring a missed report,
     * and twenty a loss once the screen goes off.
     */
    static final int INTERVAL = 16000;

    final Thermometer sensor = new Thermometer(ID);
    final RecordingListener listener = new RecordingListener();
    final List<String> events = listener.events;

    Application app;
    BluetoothAdapter adapter;
    ShadowBluetoothLeScanner scanner;
    VDIBleThermometerL reader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Coarse location is the only permission granted, and with the adapter enabled checkBle
        // already answers RESULT_OK.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        reader = newReader();
    }

    @After
    public void tearDown() {
        reader.destroy();
    }

    private VDIBleThermometerL newReader() {
        VDIBleThermometerL newReader = new VDIBleThermometerL(app);
        newReader.setListener(listener);
        // Every reader must pass checkBle before a test uses it.
        assertEquals(VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK, newReader.checkBle());
        return newReader;
    }

    private void frame(byte[] bytes) {
        frame(bytes, -50, MAC);
    }

    private void frame(byte[] bytes, int rssi, String address) {
        // Bypasses the scanner, so the frame reaches the reader whether or not a scan is
        // registered.
        reader.onScanRecord(adapter.getRemoteDevice(address), rssi, bytes);
    }

    private static void advance(long millis) {
        // The instrumented reader package reads the same shadowed clock that this advances.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // The main looper is idled so receivers have run before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void listen() {
        reader.addPDList(ID);
        reader.startTemperatureUpdate();
        // Reaches 11000 ms, so the first frame after listen is accepted.
        advance(11000);
    }

    @Test
    public void bothTemperatureFrameKindsAreDecodedAndShortOnesDropped() {
        listen();
        // Truncated to 30 bytes the frame is dropped; the full frame gives raw 36.50 and corrected
        // 36.78. The beacon frame cut to 16 bytes is dropped the same way.
        frame(Arrays.copyOf(sensor.temperatureFrame(80, 36.5f), 30));
        frame(sensor.temperatureFrame(80, 36.5f));
        // A second update is accepted only 11 s after the first.
        advance(11000);
        frame(Arrays.copyOf(sensor.beaconFrame(70, 36.0f), 16));
        frame(sensor.beaconFrame(70, 36.0f));
        assertEquals(List.of("updated " + ID + " 36.50 36.78 80 -50 TASTATUS_NORMAL",
                "updated " + ID + " 36.00 36.28 70 -50 TASTATUS_NORMAL"), events);
    }

    @Test
    public void factoryOffsetIsStoredOnceAndUserCompensationAddsUp() {
        // Both compensation calls come before listening; the 29-byte offset frame is too short,
        // and the expected 36.95 assumes the compensations add up and only the first full offset
        // frame is kept.
        reader.setCompensationTemperature(ID, 0.3f);
        reader.setCompensationTemperature(ID, 0.2f);
        listen();
        frame(Arrays.copyOf(sensor.offsetFrame(-0.15f), 29));
        frame(sensor.offsetFrame(-0.05f));
        frame(sensor.offsetFrame(0.2f));
        frame(sensor.temperatureFrame(80, 36.5f));
        assertEquals(List.of("updated " + ID + " 36.50 36.95 80 -50 TASTATUS_NORMAL"), events);
    }

    @Test
    public void discoveryListsEachSensorOnceFromPairingRssiOn() {
        Thermometer far = new Thermometer(FAR_ID);
        reader.startDeviceDiscovery();
        // The same sensor at -65 and then -40 is reported once, with the first rssi. The far
        // sensor at -66 is not reported until the pairing rssi drops to -70, and the E01 beacon
        // frame brings no discovered event.
        frame(sensor.temperatureFrame(100, 25f), -65, MAC);
        frame(sensor.temperatureFrame(100, 25f), -40, MAC);
        frame(far.temperatureFrame(90, 25f), -66, MAC2);
        frame(new Thermometer("E01/00000001").beaconFrame(90, 25f), -40, MAC2);
        reader.setPairingRssi(-70);
        frame(far.temperatureFrame(90, 25f), -66, MAC2);
        reader.stopDeviceDiscovery();
        assertEquals(List.of("discovered " + ID + " 100 " + MAC + " -65", "discovered " + FAR_ID + " 90 " + MAC2 + " -66"), events);
        // Discovered sensors are listed but not counted as paired until addPDList activates them.
        assertEquals(List.of(ID, FAR_ID), reader.iteratePDList());
        assertEquals(0, reader.getPDListLength());

        // discovered sensors send temperatures only once they are activated
        events.clear();
        reader.startTemperatureUpdate();
        advance(11000);
        frame(sensor.temperatureFrame(100, 36.5f));
        // Updates are running, yet a listed sensor that is not activated sends nothing; after
        // addPDList the same frame brings one update.
        assertEquals(List.of(), events);
        reader.addPDList(ID);
        frame(sensor.temperatureFrame(100, 36.5f));
        assertEquals(1, events.size());
    }

    @Test
    public void samplesLessThanElevenSecondsApartAreSkipped() {
        listen();
        frame(sensor.temperatureFrame(80, 36.5f));
        // 10999 ms after an accepted sample the next one is skipped; one more millisecond, 11000
        // ms, lets it through.
        advance(10999);
        frame(sensor.temperatureFrame(80, 36.5f));
        assertEquals(1, events.size());
        advance(1);
        frame(sensor.temperatureFrame(80, 36.5f));
        assertEquals(2, events.size());
    }

    @Test
    public void pairedDeviceListReactivatesRemovesAndStopsUpdatesWhenEmpty() {
        // Adding an id already listed still answers true and leaves one entry; removal ignores
        // letter case, and a second removal answers false.
        assertTrue(reader.addPDList(ID));
        assertTrue(reader.addPDList(ID));
        assertTrue(reader.addPDList(FAR_ID));
        assertEquals(List.of(ID, FAR_ID), reader.iteratePDList());
        assertEquals(2, reader.getPDListLength());
        assertTrue(reader.removePDList(FAR_ID.toLowerCase()));
        assertFalse(reader.removePDList(FAR_ID));
        assertEquals(List.of(ID), reader.iteratePDList());

        reader.startTemperatureUpdate();
        reader.startScan();
        assertEquals(1, scanner.getScanCallbacks().size());
        // Removing the last listed id stops the scan, and a later addPDList does not restart
        // updates, so the frame brings no event.
        assertTrue(reader.removePDList(ID));
        assertTrue(scanner.getScanCallbacks().isEmpty());
        reader.addPDList(ID);
        advance(11000);
        frame(sensor.temperatureFrame(80, 36.5f));
        assertEquals(List.of(), events);

        reader.purgePDList();
        assertEquals(List.of(), reader.iteratePDList());
    }

    @Test
    public void missedSamplesAreReportedAndDevicesLostFromTheThreshold() {
        // With a threshold of 0, three intervals bring only a missed report; with a threshold of 3
        // the same check adds a second missed report, then lost, and the id leaves the list.
        reader.setLostThreshold(0);
        listen();
        TemperatureEstimator device = reader.devices.get(0);
        advance(3 * INTERVAL);
        // The check task is run by hand instead of waiting for its timer.
        device.getSecondaryTask().run();
        assertEquals(List.of("missed " + ID), events);

        reader.setLostThreshold(3);
        device.getSecondaryTask().run();
        assertEquals(List.of("missed " + ID, "missed " + ID, "lost " + ID), events);
        assertEquals(List.of(), reader.iteratePDList());
    }

    @Test
    public void missedSampleCheckStaysWithItsDeviceWhenAnEarlierOneIsRemoved() {
        reader.addPDList(FAR_ID);
        listen();
        // FAR_ID was added first, so index 1 holds ID's estimator; removing FAR_ID before the
        // check must not move the task to another device, and the report names ID.
        TemperatureEstimator device = reader.devices.get(1);
        reader.removePDList(FAR_ID);
        advance(3 * INTERVAL);
        device.getSecondaryTask().run();
        assertEquals(List.of("missed " + ID), events);
    }

    @Test
    public void discoveryStopsTheSampleTimersAndEndingItStartsThemOnce() {
        listen();
        TimerTask check = reader.devices.get(0).getSecondaryTask();
        // Starting discovery cancels the sample check that listen scheduled.
        reader.startDeviceDiscovery();
        // cancel() answers true only for a task that was still scheduled
        assertFalse(check.cancel());

        reader.stopDeviceDiscovery();
        reader.stopTemperatureUpdate();
        reader.startDeviceDiscovery();
        reader.startTemperatureUpdate();
        check = reader.devices.get(0).getSecondaryTask();
        reader.stopDeviceDiscovery();
        // The task taken while discovery ran is not the one left scheduled once discovery ends.
        assertFalse(check.cancel());
    }

    @Test
    public void scanningStartsAgainAfterBluetoothWasSwitchedOff() {
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        reader.startDeviceDiscovery();
        shadowOf(adapter).setEnabled(false);
        // switching Bluetooth off ends every scan
        new ArrayList<>(scanner.getScanCallbacks()).forEach(leScanner::stopScan);
        reader.stopDeviceDiscovery();
        shadowOf(adapter).setEnabled(true);
        reader.startDeviceDiscovery();
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void screenOffScansContinuouslyUntilScreenOn() {
        listen();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // With the screen off the reader keeps one scan running and sets an alarm 120000 ms ahead
        // in uptime.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, scanner.getScanCallbacks().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(SystemClock.uptimeMillis() + 120000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // A frame is taken while the continuous scan stays registered; screen on then stops the
        // scan and cancels the alarm.
        frame(sensor.temperatureFrame(80, 36.5f));
        assertEquals(1, events.size());
        assertEquals(1, scanner.getScanCallbacks().size());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void deviceLostWhileScreenOffIsReportedOnceAndLeavesTheList() {
        listen();
        advance(20 * INTERVAL);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // After twenty intervals without a sample, the screen-off phase and the WakeUpClock
        // broadcast bring one lost report and empty the list.
        broadcast("WakeUpClock");
        assertEquals(List.of("lost " + ID), events);
        assertEquals(List.of(), reader.iteratePDList());
    }

    @Test
    public void leReaderScansUnfilteredUntilEachDeviceHasBothAddresses() {
        // With nothing to listen for, startScan answers false.
        assertFalse(reader.startScan());
        listen();
        frame(sensor.temperatureFrame(80, 36.5f), -50, MAC);
        reader.startScan();
        // With only one address seen for the sensor the scan has no filters; after the second
        // address is seen, filters hold both addresses in order.
        assertTrue(scanner.getActiveScans().get(0).scanFilters().isEmpty());
        reader.stopScan();
        frame(sensor.temperatureFrame(80, 36.5f), -50, MAC2);
        reader.startScan();
        List<String> addresses = new ArrayList<>();
        scanner.getActiveScans().get(0).scanFilters().forEach(f -> addresses.add(f.getDeviceAddress()));
        assertEquals(List.of(MAC, MAC2), addresses);
    }

    @Test
    public void preLollipopReaderScansWithStartLeScan() {
        // The older reader registers through startLeScan, so its callback is fed directly and
        // stopping discovery leaves no LE scan callbacks.
        VDIBleThermometer old = new VDIBleThermometer(app);
        old.setListener(listener);
        assertEquals(VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK, old.checkBle());
        old.startDeviceDiscovery();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MAC), -50, sensor.temperatureFrame(100, 25f));
        assertEquals(List.of("discovered " + ID + " 100 " + MAC + " -50"), events);
        old.stopDeviceDiscovery();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        old.destroy();
    }

    @Test
    public void destroyStopsScanningAndListening() {
        reader.startDeviceDiscovery();
        assertEquals(1, scanner.getScanCallbacks().size());
        reader.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // After destroy, a Bluetooth-off broadcast brings no phoneBluetoothOff event.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), events);
    }

    @Test
    public void suspendShortensTheScanLeadTimeOnSamsung() throws InterruptedException {
        ShadowBuild.setManufacturer("samsung");
        // The reader is rebuilt so the new one is constructed while the manufacturer reads as
        // samsung.
        reader.destroy();
        reader = newReader();
        reader.resume();
        reader.suspend();
        reader.addPDList(ID);
        // 2000 ms before the next expected sample: a 330 ms lead restarts the scan in 1670 ms
        advance(INTERVAL - 2000 - SystemClock.uptimeMillis() % INTERVAL);
        reader.startTemperatureUpdate();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // The scan does not start at once after the screen goes off.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // The reader's timer runs on real time, so this polls every 100 ms for at most 5 s until
        // the restarted scan registers.
        for (int i = 0; i < 50 && scanner.getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, scanner.getScanCallbacks().size());
    }
}
