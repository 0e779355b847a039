/*
 * Registers the KadoLink native module with React Native and supplies no view managers.
 */
package com.dalvirix.myketolife.kadolink;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KadoLinkPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each context React Native passes in gets a new module, which also replaces that module's
        // static context.
        return Arrays.asList(new NativeModule[]{new KadoLinkModule(reactContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components are exported.
        return Collections.emptyList();
    }
}
