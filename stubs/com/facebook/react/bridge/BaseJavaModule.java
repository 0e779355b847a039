// React Native stand-in (stubs/): base of Java modules; constants are exported to JavaScript.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    public Map<String, Object> getConstants() {
        return null;
    }
}
