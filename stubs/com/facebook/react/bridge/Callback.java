// React Native stand-in (stubs/): React Native's Android bridge needs JNI libraries and a
// JavaScript engine that do not run on a JVM. Only the members this project uses are here.
package com.facebook.react.bridge;

/**
 * A JavaScript function handed to a native method; whoever plays JavaScript implements it.
 */
public interface Callback {
    void invoke(Object... args);
}
