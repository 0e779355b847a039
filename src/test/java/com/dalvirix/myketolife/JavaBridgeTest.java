/*
 * Tests the JavaBridge native module the way JavaScript calls it, on the MainApplication and
 * MainActivity that Robolectric builds. Each method answers through a Callback, and the result
 * helper captures its arguments synchronously as a list: the first slot holds an error and the
 * second a string answer. The activity has to be resumed first, because ReactActivity.onResume
 * makes it the context's current activity, and the share intent is started on it.
 */
package com.dalvirix.myketolife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.react.bridge.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class JavaBridgeTest {
    MainApplication app;
    MainActivity activity;
    JavaBridge bridge;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (JavaBridge) app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule("JavaBridge");
    }

    /**
     * Works only for methods that call back before returning; if none does, result[0] stays null
     * and Arrays.asList throws NullPointerException.
     */
    private static List<Object> result(Consumer<Callback> method) {
        // A one-element array, because the lambda may only capture an effectively final local.
        Object[][] result = new Object[1][];
        method.accept(args -> result[0] = args);
        return Arrays.asList(result[0]);
    }

    @Test
    public void checkCameraAvailableAnswersWithAString() {
        // Robolectric reports no camera until the feature is set, and the answer is the string
        // "false", not a Boolean.
        assertEquals(Arrays.asList(null, "false"), result(bridge::checkCameraAvailable));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals(Arrays.asList(null, "true"), result(bridge::checkCameraAvailable));
    }

    /** One test: FileProvider keeps the roots it first resolved, and each test has its own files directory. */
    @Test
    public void initShareIntentSendsTheFileThroughTheProviderWithItsTypeOrReportsWhyNot() throws IOException {
        File file = new File(app.getFilesDir(), "report.pdf");
        // The file does not exist yet, so the failure comes back as the answer, with the error
        // slot left null.
        assertEquals(Arrays.asList(null, "file read error"), result(callback -> bridge.initShareIntent(file.getPath(), "pdf", callback)));
        file.createNewFile();
        // Each pair is the type argument and the MIME type the sent intent is expected to carry.
        String[][] types = {{"pdf", "application/pdf"}, {"image", "image/*"}, {"xlsx", "text/csv"}};
        for (String[] type : types) {
            assertEquals(Arrays.asList(null, "true"), result(callback -> bridge.initShareIntent(file.getPath(), type[0], callback)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals(type[1], intent.getType());
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.dalvirix.myketolife.provider/files/report.pdf", uri.toString());
            // The same content URI must be both the stream extra and the intent's data.
            assertEquals(uri, intent.getData());
            // Masked so that other flags on the intent do not matter.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        List<Object> result = result(callback -> bridge.initShareIntent(file.getPath(), null, callback));
        // A null type fails inside the bridge and comes back as the exception in the error slot.
        // Only the class name before the first colon is compared, so the message may vary.
        assertEquals(Arrays.asList("java.lang.NullPointerException", null), Arrays.asList(result.get(0).toString().split(":")[0], result.get(1)));
    }
}
