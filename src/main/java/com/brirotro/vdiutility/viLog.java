/*
 * Static logging helper whose init makes sure a fixed log file on external storage exists and
 * records the outcome in shared flags, while the level methods take a class name, message and
 * arguments.
 */
package com.brirotro.vdiutility;

import java.io.File;
import java.io.IOException;

public class viLog {

    private static File logFile = null;
    /**
     * Stays false until init finds the file or creates it.
     */
    private static boolean fileReady = false;

    public static void init() {
        logFile = new File("/sdcard/Sensorcolog.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                fileReady = true;
            } catch (IOException e) {
                e.printStackTrace();
                // When creation throws, only the stack trace is printed and the flag is left
                // false.
                fileReady = false;
            }
        } else {
            fileReady = true;
        }
    }

    // The logging methods below intentionally do nothing.
    public static void v(String className, String msg, Object... args) {
    }

    public static void d(String className, String msg, Object... args) {
    }

    public static void i(String className, String msg, Object... args) {
    }

    public static void w(String className, String msg, Object... args) {
    }

    public static void e(String className, String msg, Object... args) {
    }
}
