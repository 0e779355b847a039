/*
 * Runs the assembled React Native app under Robolectric and prints a transcript of what the
 * JavaScript side would see. The test builds MainActivity, takes the live ReactContext from the
 * application's host and registers an event emitter that prints each emitted event. It then calls
 * KadoLink and JavaBridge methods by reflection through call, switches permissions, Bluetooth and
 * location with Robolectric shadows, and pushes thermometer advertisements into whatever scan
 * callbacks are registered at that moment through advertise. Order matters: an advertisement
 * reaches the reader only while one of its scan callbacks is registered, so each temperature round
 * first waits in waitForScan for the reader's timer to restart the scan.
 */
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

import com.dalvirix.myketolife.MainActivity;
import com.dalvirix.myketolife.MainApplication;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Thermometer;

/**
 * Starts the app under Robolectric and plays React Native's part: JavaScript calls the modules'
 * methods by name, and every callback result and EVENT_BLE_LIST event is printed as it comes.
 * Two thermometers advertise through the BLE scan callback that the reader registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Set once in run and read by call to find modules by name, so call cannot be used before run
     * assigns it.
     */
    private ReactContext react;
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume before the React context is
        // read from the host.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        react = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // Native modules emit through this JS module, so every event they send shows up as "event
        // <name> <data>".
        react.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> print("event " + name + " " + data));

        BaseJavaModule kadoLink = (BaseJavaModule) react.getNativeModule("KadoLink");
        print("KadoLink.getName -> " + kadoLink.getName());
        print("KadoLink.getConstants -> " + kadoLink.getConstants());

        // These two calls run before any permission is granted and show the refused answers; the
        // checkPermissionsBLE call after the grant shows the accepted one.
        call("KadoLink", "checkPermissionsBLE", callback("checkPermissionsBLE"));
        call("KadoLink", "discoverNewDevices", callback("discoverNewDevices"));
        print("-- the user grants location and Bluetooth permissions");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        call("KadoLink", "checkPermissionsBLE", callback("checkPermissionsBLE"));

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Permissions are granted by now, so this discoverNewDevices call meets only the disabled
        // adapter; after enabling it, the same call starts discovery.
        shadowOf(adapter).setEnabled(false);
        call("KadoLink", "discoverNewDevices", callback("discoverNewDevices"));
        print("-- Bluetooth turned on");
        shadowOf(adapter).setEnabled(true);
        call("KadoLink", "discoverNewDevices", callback("discoverNewDevices"));

        Thermometer near = new Thermometer("C05/00000123");
        Thermometer far = new Thermometer("D07/00004567");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        print("-- two sensors advertise: C05/00000123 at rssi -50, D07/00004567 at rssi -80");
        // Both sensors advertise while discovery's scan callback is registered;
        // stopDiscoveringDevices follows, so later frames go only to the temperature scan.
        advertise(scanner, adapter, "AA:BB:CC:00:01:23", -50, near.temperatureFrame(100, 25.0f));
        advertise(scanner, adapter, "AA:BB:CC:00:45:67", -80, far.temperatureFrame(90, 25.0f));
        call("KadoLink", "stopDiscoveringDevices");

        call("KadoLink", "startTemperatureListen", "C05/00000123");
        float[] temperatures = {33.0f, 34.5f, 35.0f};
        for (int i = 0; i < temperatures.length; i++) {
            print("-- waiting for the reader's timer to restart the scan");
            // The reader restarts its scan from its own timer thread, so this thread polls until a
            // scan callback appears.
            waitForScan(scanner);
            // The offset frame goes out only in the first round, ahead of that round's temperature
            // frame.
            if (i == 0) {
                print("-- C05/00000123 sends its factory offset 0.35");
                advertise(scanner, adapter, "AA:BB:CC:00:01:23", -50, near.offsetFrame(0.35f));
            }
            print("-- C05/00000123 sends " + temperatures[i]);
            advertise(scanner, adapter, "AA:BB:CC:00:01:23", -50, near.temperatureFrame(95, temperatures[i]));
        }

        print("-- Bluetooth turned off");
        shadowOf(adapter).setEnabled(false);
        // The state-change broadcast is sent by hand, and the main looper is idled so registered
        // receivers run before the next step.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        print("-- location provider turned off");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling the main looper lets work queued by the provider change run before listening is
        // stopped.
        ShadowLooper.idleMainLooper();
        call("KadoLink", "stopTemperatureListen");

        call("JavaBridge", "checkCameraAvailable", callback("checkCameraAvailable"));
        File report = new File(app.getFilesDir(), "report.pdf");
        // An existing file starting with a PDF header gives initShareIntent something to share;
        // the second call passes a path that was never created.
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("%PDF-1.4\n".getBytes());
        }
        call("JavaBridge", "initShareIntent", report.getPath(), "pdf", callback("initShareIntent"));
        // Takes the intent the share call started from the activity; the next line reads its
        // stream extra and expects one to be present.
        Intent started = shadowOf(activity).getNextStartedActivity();
        print("MainActivity started " + started + " stream=" + started.getParcelableExtra(Intent.EXTRA_STREAM));
        call("JavaBridge", "initShareIntent", new File(app.getFilesDir(), "missing.pdf").getPath(), "pdf",
                callback("initShareIntent"));
    }

    /** As JavaScript's NativeModules does: the module by name, then its @ReactMethod by name. */
    private void call(String module, String method, Object... args) throws Exception {
        // Arguments go to Method.invoke as they are, so their number and types must match the
        // target method's parameters or invoke throws.
        print("JS " + module + "." + method + Arrays.toString(args));
        Object nativeModule = react.getNativeModule(module);
        // getMethods lists public methods, inherited ones included; the first with this name and
        // @ReactMethod is invoked, and none raises NoSuchMethodException.
        for (Method m : nativeModule.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                m.invoke(nativeModule, args);
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /**
     * Each callback prints its arguments under the method name that was given; toString makes it
     * print as "<callback>" inside the argument list that call prints.
     */
    private Callback callback(String method) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                print("callback " + method + " -> " + Arrays.toString(args));
            }

            @Override
            public String toString() {
                return "<callback>";
            }
        };
    }

    /** As the BLE stack does: the advertisement goes to every scan callback that is registered. */
    private void advertise(ShadowBluetoothLeScanner scanner, BluetoothAdapter adapter, String address,
                           int rssi, byte[] frame) {
        // The frame is parsed into a ScanRecord and stamped with the current elapsed realtime, as
        // a live scan result would be.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(frame),
                rssi, SystemClock.elapsedRealtimeNanos());
        // Iterates over a copy because a callback may stop its scan while being invoked; 1 is
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    private void waitForScan(ShadowBluetoothLeScanner scanner) throws InterruptedException {
        // Polls every 200 ms for at most 40 s and returns quietly on timeout, so a scan that never
        // restarts just leaves the next frames undelivered.
        long deadline = System.currentTimeMillis() + 40000;
        while (scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    /**
     * Synchronized because the reader's timer thread and the test thread can both print, and their
     * lines must not interleave.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
    }
}
