/*
 * Scans for BLE thermometer advertisements, turns them into sensor IDs, battery levels and
 * corrected temperatures, and reports them through a VDICommonBleListener. Every scan result
 * reaches onScanRecord through the legacy LE scan callback. Discovery adds strong new senders to
 * the shared devices list, while temperature updates use only entries marked active through
 * addPDList. In the foreground each sample stops the scan and arms two timers per device: one
 * restarts scanning just before the next expected advertisement, the other reports a missed sample
 * or a lost device. With the screen off the timers give way to a continuous scan, and a two-minute
 * wake alarm checks for lost devices.
 */
package com.brirotro.vdireaderimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDICommonBleReader;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class VDIBleThermometer implements VDICommonBleReader {

    private static final String LOG_TAG = "@@@VDIBleThermometer";

    // lead time before the expected advertisement at which scanning is restarted
    private int scanDelay = 2500;
    // extra wait added before checking for a missed sample
    private int missedCheckDelay = 2500;
    /**
     * scanning tracks whether a scan was requested, so startScan and stopScan can return early.
     * discovering and updating are the two modes set by the public start and stop methods, and the
     * timer and scan paths check them.
     */
    protected boolean scanning = false;
    protected boolean discovering = false;
    private boolean updating = false;
    // number of missed sensor intervals after which a device counts as lost, 0 disables
    private int lostThreshold = 20;
    /**
     * Set on screen off and cleared on screen on. While it is true, timer tasks cancel themselves
     * and onScanRecord leaves the scan running after a sample.
     */
    private boolean inBackground = false;

    // state tracking for kicking off or stopping scan when in background on
    // samsung / huawei / nexus
    private boolean needsRescanWorkaround = false;
    /**
     * When detectDeviceQuirks sets this, the screen and wake-alarm handlers return at once, so
     * inBackground never changes and foreground timing stays in force.
     */
    private boolean samsungBleQuirk = false;

    /**
     * Used by startWakeAlarm and cancelWakeAlarm with the WakeUpClock broadcast built in the
     * constructor.
     */
    private AlarmManager alarmManager;
    private PendingIntent wakeUpIntent;

    /**
     * Checks in order the location permission (from API 23), an adapter, and whether Bluetooth is
     * on, and returns the first failing status. It is the only place in this class that assigns a
     * non-null bluetoothAdapter, so startScan fails until a call here gets past the null check.
     */
    @Override
    @SuppressLint("NewApi")
    public VDIType.VDI_CHECKBLE_STATUS_TYPE checkBle() {
        viLog.d(LOG_TAG, "enableBLE() called ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
            }
        }
        bluetoothAdapter = context != null ? ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() : null;
        if (bluetoothAdapter == null) {
            return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
        }
        return VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK;
    }

    /**
     * Handles only advertisers with no name, and among them only payloads whose hex holds one of
     * three header markers. The offset marker stores a sensor offset once and stops there. The
     * other two markers yield a sensor ID, may add a device during discovery, record the
     * advertiser's address on the matching entry and, while updating, report a temperature and
     * re-arm that device's timers.
     */
    protected void onScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return;
        }
        String name = device.getName();
        String deviceName = device.getAddress();
        viLog.d(LOG_TAG, "scanRecord = " + deviceName);
        // toHex gives lower-case digits, which match the lower-case markers tested with contains
        // below.
        String payloadHex = toHex(scanRecord);
        viLog.d(LOG_TAG, "scanRecord = " + payloadHex);
        viLog.d(LOG_TAG, "mListener = " + listener);
        if (name == null) {
            // name is empty,we check adv header
            if (payloadHex.contains("0401008f") || payloadHex.contains("0002158f") || payloadHex.contains("0301008f")) {
                // The offset marker carries a sensor ID at 48 to 56 and an offset at 56 to 60, and
                // never reaches the temperature code.
                boolean isOffsetBroadCast = payloadHex.contains("0301008f");
                if (isOffsetBroadCast) {
                    if (payloadHex.length() < 60) {
                        return;
                    }
                    String offsetSensorId = decodeSensorId(payloadHex.substring(48, 56), true);
                    viLog.i(LOG_TAG, "offset serial number is " + offsetSensorId);
                    String tempOffset = payloadHex.substring(56, 60);
                    // A raw field of 0000 stores nothing.
                    if (tempOffset.equalsIgnoreCase("0000")) {

                    } else {
                        float offset;
                        // -100 is the fallback that marks no stored offset, so an offset is
                        // written only the first time one is seen for a sensor and is never
                        // overwritten here.
                        float storedOffset = PrefStore.getFloat(offsetSensorId + "V200OffsetPrefix", -100);
                        if (Float.compare(storedOffset, -100f) == 0) {
                            // The field is inverted and then read as sign and magnitude in steps
                            // of 0.0001. fffe inverts to 1 and gives 0.0001, while 7ffe inverts to
                            // 0x8001, which has bit 15 set and gives -0.0001.
                            int invertedOffset = Integer.parseInt(tempOffset, 16) ^ 0xffff;
                            if (invertedOffset >= Math.pow(2, 15)) {
                                offset = 0.0f - (float) (invertedOffset - Math.pow(2, 15)) * 0.0001f;

                            } else {
                                offset = 0.0001f * invertedOffset;
                            }
                            viLog.i(LOG_TAG, "offset  value is " + offset);
                            PrefStore.putFloat(offsetSensorId + "V200OffsetPrefix", offset);
                        }
                    }
                    return;
                }
                String sensorId = null;
                String batteryLevel = "";
                // One marker needs 56 hex chars, enough for the battery byte at 46 and the ID at
                // 48 to 56. The other needs 34, enough for the ID slices up to index 34.
                if (payloadHex.length() < (payloadHex.contains("0401008f") ? 56 : 34)) {
                    return;
                }
                if (payloadHex.contains("0401008f")) {
                    sensorId = decodeSensorId(payloadHex.substring(48, 56), true);
                    // The battery byte is inverted too: hex f0 gives 15.
                    int battery = Integer.parseInt(payloadHex.substring(46, 48), 16) ^ 0xFF;
                    batteryLevel = String.valueOf(battery);
                } else {
                    // 0002158f
                    String sensorIdStart = payloadHex.substring(20, 22);
                    String sensorIdEnd = payloadHex.substring(26, 30);
                    String sensorIdFinal = payloadHex.substring(32, 34);
                    // The ID is joined from three separate slices (20 to 22, 26 to 30, 32 to 34)
                    // into eight hex digits and decoded without inversion.
                    String sensorIdRaw = sensorIdStart + sensorIdEnd + sensorIdFinal;
                    sensorId = decodeSensorId(sensorIdRaw, false);
                }
                // Only the marker with a battery byte can add a device, and only while
                // discovering. An unknown sensor is added when its RSSI is at least pairingRssi;
                // otherwise the whole packet is dropped. With the default of -65, an advertiser at
                // -70 is ignored.
                if (discovering && payloadHex.contains("0401008f")) {
                    TemperatureEstimator mDevice = null;
                    if (devices.size() == 0) {
                        // if rssi is ok...
                        if (rssi >= pairingRssi) {
                            viLog.d("Test", "device name= " + deviceName);
                            mDevice = new TemperatureEstimator(deviceName, sensorId, System.currentTimeMillis());
                            devices.add(mDevice);
                            listener.onNewDeviceDiscovered(sensorId, batteryLevel, deviceName, rssi);
                        } else {
                            return;
                        }
                    } else {
                        // filter stays true only if no entry, active or not, already has this
                        // sensor ID, so this path adds each ID only once.
                        boolean filter = true;
                        for (TemperatureEstimator v200 : devices) {
                            if (v200.getDeviceId().equalsIgnoreCase(sensorId)) {
                                filter = false;
                                break;
                            }
                        }
                        if (filter) {
                            // filter on rssi too if there are other devices
                            if (rssi >= pairingRssi) {
                                mDevice = new TemperatureEstimator(deviceName, sensorId, System.currentTimeMillis());
                                devices.add(mDevice);
                                listener.onNewDeviceDiscovered(sensorId, batteryLevel, deviceName, rssi);
                            } else {
                                return;
                            }
                        }
                    }
                }
                // Outside discovery a sensor must already be in the list, added here earlier or
                // through addPDList; otherwise the packet ends.
                TemperatureEstimator mDevice = findDevice(sensorId);
                if (mDevice == null) {
                    viLog.d(LOG_TAG, "found exist device null, do not try to set second mac ");
                    return;
                } else {
                    // An entry's deviceName holds the advertiser's address. An entry made by
                    // addPDList starts empty and takes the first address seen. A later, different
                    // address goes to setNewName, unless isNameChanged already reports true.
                    if (!mDevice.isNameChanged()) {
                        if (mDevice.getDeviceName().length() == 0) {
                            mDevice.setDeviceName(deviceName);
                        }
                        if (!mDevice.getDeviceName().equalsIgnoreCase(deviceName)) {
                            mDevice.setNewName(deviceName);
                            viLog.d(LOG_TAG, "set " + sensorId + " second mac " + deviceName);
                        }
                    }
                }
                // handle temperature update
                if (updating && devices.size() > 0) {
                    // Battery and temperature sit at different offsets per marker: 56 to 58 and 58
                    // to 62 for the battery-ID marker, 54 to 56 and 50 to 54 for the other.
                    int battIdx = 56;
                    int battEndIdx = 58;
                    int tempStartIdx = 58;
                    int tempEndIdx = 62;
                    if (!payloadHex.contains("0401008f")) {
                        // 0002158f
                        battIdx = 54;
                        battEndIdx = 56;
                        tempStartIdx = 50;
                        tempEndIdx = 54;
                    }
                    // Guards both slices, since the earlier length checks do not cover these
                    // higher indices.
                    if (payloadHex.length() < Math.max(battEndIdx, tempEndIdx)) {
                        return;
                    }
                    int battery = Integer.parseInt(payloadHex.substring(battIdx, battEndIdx), 16) ^ 0xFF;
                    // The 16-bit field is inverted and scaled by 0.0625: fdbf inverts to 0x0240,
                    // which is 576, giving 36.0.
                    float temperature = (Integer.parseInt(payloadHex.substring(tempStartIdx, tempEndIdx), 16) ^ 0xffff) * 0.0625f;

                    // Temperatures are reported only for entries whose isActive is true, which
                    // addPDList sets.
                    TemperatureEstimator mDeviceActive = findActiveDevice(sensorId);
                    if (mDeviceActive == null) {
                        viLog.d(LOG_TAG, "found  device null, do not temperature update ");
                        return;
                    }
                    // Whole seconds are compared, so at least 11000 ms must pass since the last
                    // sample; 10999 ms divides to 10 and is skipped. The timer re-arm below still
                    // runs for a skipped packet.
                    if (((System.currentTimeMillis() - mDeviceActive.getLastSampleTime()) / 1000 > 10)) {
                        // Any stored sensor offset is handed to the estimator before each sample.
                        float storedOffset = PrefStore.getFloat(mDeviceActive.getDeviceId() + "V200OffsetPrefix", -100);
                        if (Float.compare(storedOffset, -100f) != 0) {
                            mDeviceActive.setSensorOffset(storedOffset);
                        }
                        mDeviceActive.processTemperature(temperature, System.currentTimeMillis(), listener);
                        viLog.i(LOG_TAG, "raw temperature is " + temperature + ", corrected temperature is " + mDeviceActive.getPredictedTemperature());

                        // The reported corrected value comes from calculateTemperature on the raw
                        // reading, plus the user offset. The predicted value is only logged.
                        float correctedTemperature = mDeviceActive.calculateTemperature(temperature);

                        // An abnormal state is reported once and then reset, so the next sample
                        // must raise it again.
                        if (mDeviceActive.isAbnormalAlarm()) {
                            listener.onTemperatureAbnormalStatusUpdate(sensorId, mDeviceActive.getAbnormalStatus());
                            mDeviceActive.resetAbnormal();
                        }
                        // The user offset is the running total kept by setCompensationTemperature.
                        // With none stored it counts as 0.
                        float userOffset = PrefStore.getFloat(sensorId + "V200UserOffsetPrefix", -100);
                        if (Float.compare(userOffset, -100f) == 0) {
                            userOffset = 0;
                        }
                        correctedTemperature += userOffset;
                        listener.onTemperatureUpdated(sensorId, temperature, correctedTemperature, battery, rssi, mDeviceActive.getTemperatureStatus());

                    }

                    // if we're not in discovery mode, set up the timers for the next sample
                    if (!discovering) {
                        // In the background the continuous scan started by onScreenOff stays on
                        // and no timers are armed.
                        if (inBackground) {
                            return;
                        }
                        viLog.d(LOG_TAG, "mIsBackground = " + inBackground);
                        // The scan stops after each foreground sample, and scheduleScan restarts
                        // it before the next expected advertisement. The old timers are cancelled
                        // first so each device runs only one pair.
                        stopScan();
                        cancelTimer(mDeviceActive.getPrimaryTimer(), mDeviceActive.getPrimaryTask());
                        cancelTimer(mDeviceActive.getSecondaryTimer(), mDeviceActive.getSecondaryTask());
                        scheduleScan(mDeviceActive);
                        scheduleMissedCheck(mDeviceActive);
                    }
                }
            }

        }
    }

    /**
     * Restores the 2500 ms lead time on the manufacturer and API level matched in
     * detectDeviceQuirks; elsewhere scanDelay is unchanged.
     */
    @Override
    public void resume() {
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scanDelay = 2500;
        }
    }

    /**
     * Shortens the lead time to 330 ms on the same devices. The change takes effect the next time
     * timers are scheduled.
     */
    @Override
    public void suspend() {
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scanDelay = 330;
        }
    }

    /**
     * Returns the index of the first active entry with the same ID as sensor. Returns -1 for an
     * empty list, a null sensor or no match.
     */
    private int indexOfDevice(TemperatureEstimator sensor) {
        int indexOf = -1;
        if ((devices.size() <= 0) || (sensor == null))
            return indexOf;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceId().equalsIgnoreCase(sensor.getDeviceId()) && devices.get(i).isActive()) {
                indexOf = i;
                break;
            }
        }
        // return index
        return indexOf;
    }

    /**
     * Matches IDs ignoring case and ignores the active flag. Returns null for a null or empty
     * list, or when nothing matches.
     */
    private TemperatureEstimator findDevice(String deviceId) {
        TemperatureEstimator mDevice = null;
        if ((devices == null) || (devices.size() <= 0))
            return mDevice;
        for (TemperatureEstimator device : devices) {
            if (device.getDeviceId().equalsIgnoreCase(deviceId)) {
                mDevice = device;
                break;
            }
        }
        return mDevice;
    }

    /**
     * Like findDevice, but only an active entry matches.
     */
    private TemperatureEstimator findActiveDevice(String deviceId) {
        TemperatureEstimator mDevice = null;
        if (devices.size() <= 0)
            return mDevice;
        for (TemperatureEstimator device : devices) {
            if (device.getDeviceId().equalsIgnoreCase(deviceId) && device.isActive()) {
                mDevice = device;
                break;
            }
        }
        return mDevice;
    }

    /**
     * Milliseconds since the estimator's last sample, or -1 for a null estimator; callers treat -1
     * as no result.
     */
    private long elapsedSinceUpdate(TemperatureEstimator estimator) {
        long elapsedTime = -1;
        if (estimator != null) {
            elapsedTime = System.currentTimeMillis() - estimator.getLastSampleTime();
        }
        return elapsedTime;
    }

    /**
     * Fires missedCheckDelay after each expected sample, then once per interval. Each run reports
     * a miss, stops the scan and can declare the device lost. A new sample cancels and re-arms
     * this timer before it fires.
     */
    private void scheduleMissedCheck(TemperatureEstimator estimator) {
        // second timer catches dropped BLE beacons
        estimator.setSecondaryTimer(new Timer());
        estimator.setSecondaryTask(new TimerTask() {
            @Override
            public void run() {
                if (inBackground) {
                    this.cancel();
                    return;
                }
                // The task reads the estimator it was made for, so removing another device from
                // the list does not point it at a different one.
                if (devices.contains(estimator)) {
                    long differenceInTime = elapsedSinceUpdate(estimator);
                    if (differenceInTime == -1) {
                        return;
                    }
                    listener.onTemperatureMissed(estimator.getDeviceId());
                    // Counts whole intervals since the last sample: 50000 ms gives 3 at 16000 ms
                    // per interval.
                    int differenceInSamples = (int) (differenceInTime / SENSOR_INTERVAL);

                    // lost for at least 5 minutes, and within the first 32 seconds of the current 5-minute span
                    long fiveMinuteSpan = 5 * 60 * 1000;
                    // Example: 310000 ms divides to 1 span with 10000 ms over, which is under
                    // 32000, so longDrop is true. 340000 ms leaves 40000 over, so it is false.
                    boolean longDrop = differenceInTime / fiveMinuteSpan > 0 && differenceInTime % fiveMinuteSpan < 32 * 1000;
                    if (longDrop) {
                        viLog.d(LOG_TAG, "the device has lost more than " + (int) (differenceInTime / 1000) + " seconds, need to calibrate now");
                    }

                    // stop scanning unless the device has no address yet or has just passed a 5-minute loss
                    if (estimator.getDeviceName().length() != 0 && !longDrop) {
                        stopScan();
                    }

                    // With the default threshold of 20 and a 16000 ms interval, a device is
                    // dropped once 320000 ms pass without a sample.
                    if (lostThreshold > 0) {
                        if (differenceInSamples >= lostThreshold) {
                            handleDeviceLost(estimator.getDeviceId());
                        }
                    }
                }
            }
        });

        // Example: 40000 ms since the last sample gives offTime 8000 and leftTime 8000; with
        // missedCheckDelay 2500 the first check runs after 10500 ms.
        long currTime = System.currentTimeMillis();
        long offTime = (currTime - estimator.getLastSampleTime()) % SENSOR_INTERVAL;
        long leftTime = SENSOR_INTERVAL - offTime;
        // When the next expected sample is closer than scanDelay, the first check moves a full
        // interval later, by the same rule as scheduleScan.
        if (leftTime < scanDelay) {
            leftTime = SENSOR_INTERVAL + leftTime;
        }
        estimator.getSecondaryTimer().scheduleAtFixedRate(estimator.getSecondaryTask(),
                leftTime + missedCheckDelay, SENSOR_INTERVAL);
    }

    /**
     * Arms a timer that restarts scanning scanDelay before each expected advertisement, counted
     * from the last sample in whole intervals. 40000 ms since the last sample gives leftTime 8000
     * and a first run after 5500 ms. 30000 ms gives leftTime 2000, below 2500, so it becomes 18000
     * and the first run comes after 15500 ms.
     */
    private void scheduleScan(TemperatureEstimator estimator) {
        estimator.setPrimaryTimer(new Timer());
        estimator.setPrimaryTask(new TimerTask() {
            @Override
            public void run() {
                viLog.d(LOG_TAG, "Re-start scanning devices");
                if (inBackground) {
                    this.cancel();
                    return;
                }
                startScan();
            }
        });
        // check to see how much time has elapsed since last update
        long currTime = System.currentTimeMillis();
        long offTime = (currTime - estimator.getLastSampleTime()) % SENSOR_INTERVAL;
        viLog.d(LOG_TAG, "leftTime = " + offTime);
        long leftTime = SENSOR_INTERVAL - offTime;
        // With scanDelay under one interval, this keeps leftTime - scanDelay from going negative,
        // which scheduleAtFixedRate rejects.
        if (leftTime < scanDelay) {
            leftTime = SENSOR_INTERVAL + leftTime;
        }
        viLog.d(LOG_TAG, estimator.getDeviceId() + " schdule next scan delay "+ leftTime);
        estimator.getPrimaryTimer().scheduleAtFixedRate(estimator.getPrimaryTask(), leftTime - scanDelay,
                SENSOR_INTERVAL);
    }

    /**
     * Re-arms both timers for every active device, but only while updating. stopTimers is called
     * on each device before new timers are made.
     */
    private void startAllTimers() {
        viLog.d(LOG_TAG, "startAllTimer() ");
        if ((updating) && (devices.size() > 0)) {
            for (TemperatureEstimator sensor : devices) {
                if (sensor.isActive()) {
                    viLog.d(LOG_TAG, "start temperature update for " + sensor.getDeviceId());
                    sensor.stopTimers();
                    scheduleScan(sensor);
                    scheduleMissedCheck(sensor);
                }
            }
        }
    }

    private void stopAllTimers() {
        viLog.d(LOG_TAG, "stopAllTimer() ");
        // While updating in the foreground the timers must keep running. Callers that want them
        // stopped set inBackground or discovering, or clear updating first.
        if ((updating) && (!inBackground) && (!discovering)) {
            return;
        }
        // else, ok to stop timers
        if (devices.size() > 0) {
            for (TemperatureEstimator sensor : devices) {
                if (sensor.isActive()) {
                    cancelTimer(sensor.getPrimaryTimer(), sensor.getPrimaryTask());
                    cancelTimer(sensor.getSecondaryTimer(), sensor.getSecondaryTask());
                }
            }
        }
    }


    /**
     * inBackground must be set before stopAllTimers, which otherwise returns early while updating
     * outside discovery. A continuous scan then replaces the timed scans.
     */
    private void onScreenOff() {
        if (samsungBleQuirk) {
            return;
        }
        inBackground = true;
        if (updating) {
            stopAllTimers();
            startScan();
        }
    }


    /**
     * Clearing inBackground first matters because the timer tasks cancel themselves whenever it is
     * true.
     */
    private void onScreenOn() {
        if (samsungBleQuirk) {
            return;
        }
        inBackground = false;
        if (updating && !discovering) {
            stopScan();
            startAllTimers();
        }
    }


    /**
     * Lost-device checks run on every wake alarm. The scan restart runs only on devices flagged in
     * detectDeviceQuirks, in the background, while updating, with at least one active device.
     * stopScan comes first because startScan returns at once while the scanning flag is set.
     */
    private void onWakeUpAlarm() {
        if (samsungBleQuirk) {
            return;
        }
        checkLostDevices();

        if (!needsRescanWorkaround) {
            return;
        }
        if (inBackground && updating) {
            boolean anyActiveDevice = false;

            if (devices.size() > 0) {
                for (TemperatureEstimator sensor : devices) {
                    if (sensor.isActive()) {
                        anyActiveDevice = true;
                    }
                }
            }

            if (anyActiveDevice) {
                stopScan();
                startScan();
            }
        }
    }


    /**
     * Applies the same threshold rule as the missed-check timer, for the background, where those
     * timers are cancelled.
     */
    private void checkLostDevices() {
        if ((!updating) || (devices.size() <= 0)) {
            return;
        }
        // if we're still here, the update is not stopped; the list iterates a snapshot, so a lost
        // device can be removed from it
        for (TemperatureEstimator sensor : devices) {
            if (sensor.isActive()) {
                long diff = elapsedSinceUpdate(sensor);
                if (diff == -1) {
                    return;
                }
                int diffSamples = (int) (diff / (SENSOR_INTERVAL));
                // check if it has been too long
                if ((lostThreshold > 0) && (diffSamples >= lostThreshold)) {
                    handleDeviceLost(sensor.getDeviceId());
                }
            }
        }
    }

    /**
     * Removal comes first, so the device is already out of the list, and updating may already be
     * cleared, when the listener hears of it.
     */
    private void handleDeviceLost(String deviceId) {
        removePDList(deviceId);

        listener.onDeviceLost(deviceId);
    }

    /**
     * Either argument may be null. purge drops cancelled tasks from the timer's queue.
     */
    private void cancelTimer(Timer timer, TimerTask task) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * WakeUpClock is the action of the PendingIntent built in the constructor, so the wake alarm
     * is delivered here too.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("WakeUpClock");
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * zeroPad(1, 8) gives 00000001.
     */
    static public String zeroPad(int value, int digitCount) {
        return String.format("%0" + digitCount + "d", value);
    }

    /**
     * Prepends zeros up to n chars and returns longer strings unchanged: padLeft of 101 to 5 gives
     * 00101.
     */
    public String padLeft(String s, int n) {
        if (s.length() >= n) {
            return s;
        }
        int diff = n - s.length();
        for (int i = 0; i < diff; i++) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Writes two lower-case hex digits per byte, masked to 0 to 255 first: byte -1 becomes ff, and
     * 5 becomes 05.
     */
    public String toHex(byte[] value){
        String str = "";
        for (int i =0; i<value.length; i++){

            String hex = Integer.toHexString(0xFF & value[i]);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing
                // with a single byte
                 hex = "0" + hex;
            }
             str+=hex;
        }
        return str;
    }

    /**
     * Turns eight hex digits into a letter, a two-digit type and an eight-digit serial, taken from
     * bits 1 to 5, 6 to 11 and 12 to 31 of a 32-bit string; bit 0 is unused. Example: 00000001
     * without isBOD gives B00/00000001. ffffffff with isBOD inverts to all zeros in the low 32
     * bits and gives B00/00000000.
     */
    public String decodeSensorId(String sensorIdString, boolean isBOD) {

        String idBits;
        // Inverting a value of at most 32 bits sets bit 63, so the binary string has 64 chars and
        // 32 to 64 is the low word. The other branch pads to 32 chars so the same bit positions
        // apply.
        if (isBOD) {
            // note we only want the last 32 bits of this for sensorID
            idBits = Long.toBinaryString(~(Long.parseLong(sensorIdString, 16))).substring(32, 64);
        } else {
            idBits = padLeft(Long.toBinaryString(Long.parseLong(sensorIdString, 16)), 32);
        }

        int siteId = Integer.valueOf(idBits.substring(1, 6), 2);

        int deviceType = Integer.valueOf(idBits.substring(6, 12), 2);
        String deviceTypeStr = String.valueOf(deviceType);
        if (deviceTypeStr.length() < 2) {
            deviceTypeStr = "0" + deviceTypeStr;
        }
        int serialNumber = Integer.valueOf(idBits.substring(12, 32), 2);
        String serialNumberStr = zeroPad(serialNumber, 8);
        // Site 0 maps to B, site 1 to C, and so on.
        siteId += (int) 'B';
        String result = (char) siteId + deviceTypeStr + "/" + serialNumberStr;
        return result;
    }

    /**
     * Synchronized with stopScan because timer tasks, the receiver and callers all reach both.
     * Returns true when a scan is already on or was just requested, and false with no adapter or
     * with Bluetooth off.
     */
    protected synchronized boolean startScan() {
        if (scanning) return true;
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
            boolean scanResult = bluetoothAdapter.startLeScan(leScanCallback);
            viLog.i(LOG_TAG, "attempt to start LE scan: " + scanResult);

            scanning = true;
            return true;
        } else {
            viLog.e(LOG_TAG, "null bluetooth adapter");
            return false;
        }

    }

    /**
     * Clears the flag even when Bluetooth is off, so the next startScan really starts a scan.
     */
    @SuppressLint("NewApi")
    protected synchronized void stopScan() {

        if (!scanning) {
            return;
        }
        if (bluetoothAdapter != null) {
            viLog.i(LOG_TAG, "attempt to stop LE scan");
            if (!bluetoothAdapter.isEnabled()) {
                // there is no point stopping scan: switching Bluetooth off ended it
                scanning = false;
                return;
            }
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
        }
    }

    /**
     * Passes every result to onScanRecord, whatever the device.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                   onScanRecord(device, rssi, scanRecord);
                }
            };


    /**
     * Screen off arms the two-minute wake alarm before switching to background scanning. Each
     * WakeUpClock broadcast re-arms the alarm after handling, forming a chain that screen on
     * cancels.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                startWakeAlarm();
                onScreenOff();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                cancelWakeAlarm();
                onScreenOn();
            } else if (intent.getAction().equalsIgnoreCase("WakeUpClock")) {
                onWakeUpAlarm();
                startWakeAlarm();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                viLog.i(LOG_TAG, "BluetoothAdapter  state changed");
                // A missing state extra reads as 0 and matches no case. Only the off state reaches
                // the listener.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF:
                        viLog.i(LOG_TAG, "bluetooth  off");
                        if (listener != null) {
                            listener.phoneBluetoothOff();
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        viLog.i(LOG_TAG, "bluetooth turning off");

                        break;
                    case BluetoothAdapter.STATE_ON:
                        viLog.i(LOG_TAG, "bluetooth  on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        viLog.i(LOG_TAG, "bluetooth turning on");
                        break;
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                viLog.i(LOG_TAG, "" + intent.getAction());
                // Only the GPS provider is checked, and the listener is told only when that
                // provider is off.
                final LocationManager manager = (LocationManager) VDIBleThermometer.this.context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                viLog.i(LOG_TAG, "gps " + gps_enabled);
                if (!gps_enabled) {
                    if (listener != null) {
                        listener.phoneLocationOff();
                    }

                }
            }
        }
    };

    /**
     * Tears down in order: alarm, receiver, scan, then references, and stops every device's timers
     * before the list is emptied. Afterwards context, adapter, listener and devices are all null.
     */
    @Override
    public void destroy() {
        viLog.d(LOG_TAG, "destroy mParentContext = " + context);
        cancelWakeAlarm();
        if (screenReceiver != null && context != null) {
            context.unregisterReceiver(screenReceiver);
        }
        stopScan();
        listener = null;
        context = null;
        bluetoothAdapter = null;
        // stop all timers
        if (devices != null) {
            for (TemperatureEstimator sensor : devices) {
                sensor.stopTimers();
            }
            devices.clear();
            devices = null;
        }

    }

    /**
     * onScanRecord and the timer tasks call this listener directly, while the receiver checks it
     * for null first.
     */
    private VDICommonBleListener listener = null;

    @Override
    public void setListener(VDICommonBleListener listener) {
        viLog.d(LOG_TAG, "setListener: " + listener);
        this.listener = listener;
    }
    // ~approximate rssi cut-off for pairing
    private int pairingRssi = -65;

    @Override
    public void setPairingRssi(int pairingRssi) {
        viLog.d(LOG_TAG, "setPairRssiThreshold: " + pairingRssi);
        this.pairingRssi = pairingRssi;
    }

    @Override
    public int getPairingRssi() {
        viLog.d(LOG_TAG, "getPairingRssi() called");
        return pairingRssi;
    }

    /**
     * discovering is set before stopAllTimers, so the timers are cancelled and a continuous scan
     * starts. Calling this again while discovery is on does nothing.
     */
    @Override
    public void startDeviceDiscovery() {
        viLog.d(LOG_TAG, "startDeviceDiscovery() ");
        if (!discovering) {
            discovering = true;
            stopAllTimers();
            startScan();
        }
    }

    /**
     * Clearing discovering stops onScanRecord from adding devices. The scan then stops and timed
     * scanning resumes.
     */
    @Override
    public void stopDeviceDiscovery() {
        viLog.d(LOG_TAG, "stopDeviceDiscovery() ");
        if (discovering) {
            discovering = false;
            stopScan();
            startAllTimers();
        }
    }

    @Override
    public void startTemperatureUpdate() {
        viLog.d(LOG_TAG, "startTemperatureUpdate() ");

        if (updating) {
            return;
        }
        // align sample times to the current sampling period
        updating = true;
        if (devices != null && devices.size() > 0) {
            // Moves each active last sample time forward by whole intervals to the latest point
            // not after now. A last sample of 60000 with now at 100000 gives offTime 8000 and a
            // new last sample of 92000.
            for (TemperatureEstimator v200 : devices) {
                long now = System.currentTimeMillis();
                if (v200.isActive()) {
                    long offTime = (now - v200.getLastSampleTime()) % SENSOR_INTERVAL;
                    long newLastSampleTime = now - offTime;
                    v200.setLastSampleTime(newLastSampleTime);
                }
            }
        }
        startAllTimers();
        // If the screen is already off, onScreenOff cancels the timers just armed and starts the
        // continuous scan. inBackground is cleared first only for onScreenOff to set it again.
        if (!inBackground) {
            return;
        }
        inBackground = false;
        onScreenOff();
    }

    /**
     * updating is cleared before stopAllTimers, which returns early while it is set in the
     * foreground outside discovery.
     */
    @Override
    public void stopTemperatureUpdate() {
        viLog.d(LOG_TAG, "stopTemperatureUpdate() ");
        if (updating) {
            updating = false;
            stopAllTimers();
        }
    }

    /**
     * Any value of 0 or below turns off both lost checks, since each tests lostThreshold > 0.
     */
    @Override
    public void setLostThreshold(int n) {
        viLog.d(LOG_TAG, "setLostThreshold() ");
        lostThreshold = n;
    }

    @Override
    public int getLostThreshold() {
        viLog.d(LOG_TAG, "getLostThreshold() ");
        return lostThreshold;
    }

    protected Context context;
    protected BluetoothAdapter bluetoothAdapter;
    // timer threads, scan callbacks and callers share the list
    protected CopyOnWriteArrayList<TemperatureEstimator> devices;

    /**
     * Leaves bluetoothAdapter null until checkBle runs. It registers the receiver, which only
     * destroy unregisters.
     */
    @SuppressLint("NewApi")
    public VDIBleThermometer (Context context) {
        this.context = context;
        bluetoothAdapter = null;
        devices = new CopyOnWriteArrayList<>();
        pairingRssi = -65;
        PrefStore.setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        // Get a reference to the AlarmManager
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // broadcast that wakes the receiver while the screen is off
        Intent wakeUpBroadcast = new Intent("WakeUpClock");
        // The same PendingIntent is used to set and to cancel the wake alarm.
        wakeUpIntent = PendingIntent.getBroadcast(this.context, 0, wakeUpBroadcast, 0);
        // listen for screen on/off, wake-up alarm, location and bluetooth changes
        registerScreenReceiver();
        detectDeviceQuirks();
        viLog.i(LOG_TAG, "VDIBleThermometer constructor, mDevices = " + devices);
    }


    /**
     * Adds to the stored user offset instead of replacing it: a stored 0.5 and a compensation of
     * -0.2 leave 0.3. With nothing stored, the sum starts from 0. onScanRecord adds this total to
     * each corrected temperature.
     */
    @Override
    public void setCompensationTemperature(String deviceId, float compensationTemperature) {
        float userOffset = PrefStore.getFloat(deviceId  + "V200UserOffsetPrefix", -100);
        if (Float.compare(userOffset, -100f) == 0) {
            userOffset = 0;

        }
        userOffset += compensationTemperature;
        viLog.d(LOG_TAG, "new user offset is " + userOffset);
        PrefStore.putFloat(deviceId + "V200UserOffsetPrefix", userOffset);
    }

    /**
     * Stops every device's timers, then empties the list; updating and scanning are left as they
     * are.
     */
    @Override
    public void purgePDList() {
        viLog.d(LOG_TAG, "purgePDList() ");
        if (devices.size() > 0) {
            for (TemperatureEstimator sensor : devices) {
                sensor.stopTimers();
            }
            devices.clear();
        }
    }

    /**
     * Returns the IDs of all entries, active or not, in list order, and an empty list when there
     * are none.
     */
    @Override
    public ArrayList<String> iteratePDList() {
        ArrayList<String> returnArr = new ArrayList<>();
        if (devices.size() > 0) {
            for (TemperatureEstimator sensor : devices) {
                returnArr.add(sensor.getDeviceId());
            }
        }
        return returnArr;
    }

    /**
     * Counts only active entries, unlike iteratePDList.
     */
    @Override
    public int getPDListLength() {
        int returnInt = 0;
        if (devices.size() > 0) {
            for (TemperatureEstimator sensor : devices) {
                if (sensor.isActive()) {
                    returnInt++;
                }
            }
        }
        return returnInt;
    }

    /**
     * Reactivates an entry with a matching ID, ignoring case, or adds a new active one with an
     * empty address and a last sample time of 0. Always returns true.
     */
    @Override
    public boolean addPDList(String deviceId) {
        if (devices.size() > 0) {
            for (TemperatureEstimator sensor : devices) {
                if (sensor.getDeviceId().equalsIgnoreCase(deviceId)) {
                    sensor.setActive(true);
                    viLog.d(LOG_TAG, "addPDList true");
                    return true;
                }
            }
            TemperatureEstimator newSensor = new TemperatureEstimator("",deviceId, 0);
            newSensor.setActive(true);
            devices.add(newSensor);
            viLog.d(LOG_TAG, "addPDList true");
            return true;
        } else {
            TemperatureEstimator newSensor = new TemperatureEstimator("",deviceId, 0);
            newSensor.setActive(true);
            devices.add(newSensor);

        }
        viLog.d(LOG_TAG, "addPDList true");
        return true;
    }

    /**
     * Removes the first entry with a matching ID after stopping its timers; the copy-on-write list
     * allows removal during the loop. If updating and no active entry remains, updating is cleared
     * and the scan stops. Returns false when no ID matches.
     */
    @Override
    public boolean removePDList(String deviceId) {
        viLog.d(LOG_TAG, "removePDList " + deviceId);
        // see if this deviceName is in the list

        if (devices.size() > 0) {
            for (TemperatureEstimator sensor : devices) {
                if (sensor.getDeviceId().equalsIgnoreCase(deviceId)) {
                    sensor.stopTimers();
                    devices.remove(sensor);
                    if (updating) {
                        if (getPDListLength() > 0) {
                            updating = true;
                        } else {
                            // stop updates if no device is active
                            updating = false;
                            stopScan();
                        }
                    }
                    return true;

                }
            }
        }
        return false;
    }

    // advertisement period of the sensor in milliseconds
    private final int SENSOR_INTERVAL = (16 * 1000);

    /**
     * Runs once from the constructor. The first check sets samsungBleQuirk and a 330 ms scanDelay
     * from API 23. The other two set needsRescanWorkaround, and the model check matches any model
     * name containing the text, ignoring case.
     */
    private void detectDeviceQuirks() {
        String deviceManufacturer = Build.MANUFACTURER;
        if (deviceManufacturer.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            samsungBleQuirk = true;
            scanDelay = 330;
        }

        // kick off scanFor in the background on huawei phones
        if (deviceManufacturer.equalsIgnoreCase("huawei")) {
            needsRescanWorkaround = true;
        }
        // let's just always try to do this for ALL Nexus phones
        String deviceModel = Build.MODEL;
        if (deviceModel.toLowerCase().contains("nexus")) {
            needsRescanWorkaround = true;
        }

        viLog.i(LOG_TAG, "device manufacturer is " + deviceManufacturer);
        viLog.i(LOG_TAG, "device model is " + deviceModel);

    }

    /**
     * Runs only from API 23, where setExactAndAllowWhileIdle exists. It fires 120000 ms after the
     * call, even when the device is idle, and sends the WakeUpClock broadcast.
     */
    @TargetApi(23)
    private void startWakeAlarm() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Schedule the alarm to go off two minutes from now
            viLog.d(LOG_TAG, "Test start Alarm");

            long currentTime = System.currentTimeMillis();
            long nextAlarmInterval = 2 * 60 * 1000;
            long nextAlarmTime = currentTime + nextAlarmInterval;
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, wakeUpIntent);
        }
    }

    /**
     * Same API gate as startWakeAlarm, so below API 23 neither call touches the alarm manager.
     */
    private void cancelWakeAlarm() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.cancel(wakeUpIntent);
        }
    }
}
