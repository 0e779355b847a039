/*
 * Is handed to the React Native host by MainApplication, so a JavaBridge is created for each
 * ReactApplicationContext and can then be looked up by its module name, as AppExample's call does.
 */
package com.dalvirix.myketolife;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the single JavaBridge native module with React Native; it supplies no views.
 */
public class JavaBridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new NativeModule[]{new JavaBridge(reactContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
