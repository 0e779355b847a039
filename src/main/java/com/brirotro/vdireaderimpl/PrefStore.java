/*
 * Keeps one SharedPreferences instance in static fields and reads and writes float values through
 * it. setPreferences must run first: until then putFloat does nothing and getFloat returns the
 * supplied default.
 */
package com.brirotro.vdireaderimpl;

import android.content.SharedPreferences;

class PrefStore {

    private static SharedPreferences.Editor editor;
    private static SharedPreferences sharedPreferences;

    public static void setPreferences(SharedPreferences preferences) {
        sharedPreferences = preferences;
        editor = sharedPreferences.edit();
    }

    public static void putFloat(String key, float value) {
        if (editor != null) {
            editor.putFloat(key, value);
            // commit writes synchronously, so the value is saved before putFloat returns.
            editor.commit();
        }
    }


    public static float getFloat(String key, float defaultValue) {
        float toReturn = defaultValue;
        if (sharedPreferences != null) {
            toReturn = sharedPreferences.getFloat(key, defaultValue);
        }
        return toReturn;
    }
}
