/*
 * Checks that the manifest's application is MainApplication, and that its host's React context
 * holds the KadoLink module, with its exported constant, and the JavaBridge module, each under its
 * own name. It also checks that a resumed MainActivity becomes the context's current activity.
 */
package com.dalvirix.myketolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void manifestApplicationHostsBothModulesAndResumedActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The first getReactInstanceManager call creates the context and the modules of every
        // package.
        ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertEquals("KadoLink", context.getNativeModule("KadoLink").getName());
        assertEquals(Map.of("EXAMPLE_CONSTANT", "example"), ((BaseJavaModule) context.getNativeModule("KadoLink")).getConstants());
        assertEquals("JavaBridge", context.getNativeModule("JavaBridge").getName());

        // Set up after the context exists; ReactActivity.onResume hands the activity to it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity, context.getCurrentActivity());
    }
}
