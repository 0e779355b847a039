// React Native stand-in (stubs/): a module that JavaScript finds in NativeModules by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
