// React Native stand-in (stubs/): native views; this project supplies none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
