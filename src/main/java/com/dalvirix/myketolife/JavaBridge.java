/*
 * React Native native module giving JavaScript two callback-based operations: checking whether the
 * device declares a camera feature, and sending a file to another app through an ACTION_SEND
 * intent. Each callback gets an error string first and a result string second, and exceptions are
 * caught and passed back as the error instead of being thrown.
 */
package com.dalvirix.myketolife;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class JavaBridge extends ReactContextBaseJavaModule {

    public JavaBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void checkCameraAvailable(Callback completeCallback) {
        Context context = this.getReactApplicationContext();
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Results are the strings "true" or "false", not booleans, so JavaScript callers
                // must compare text.
                completeCallback.invoke(null, "true");
            } else {
                completeCallback.invoke(null, "false");
            }
        } catch (Exception e) {
            completeCallback.invoke(e.toString(), null);
        }
    }

    @ReactMethod
    public void initShareIntent(String filePath, String type, Callback completeCallback) {

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // A missing file is reported in the result slot, not the error slot, so callers
                // must check the result text.
                completeCallback.invoke(null, "file read error");
            } else {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared with that authority; otherwise getUriForFile throws and the catch
                // reports it.
                Uri uri = FileProvider.getUriForFile(getReactApplicationContext(), getReactApplicationContext().getApplicationContext().getPackageName() + ".provider", file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_EMAIL, "");

                // Any type other than "pdf" or "image" falls back to text/csv, and a null type
                // throws and is reported as an error.
                if (type.equals("pdf")) {
                    shareIntent.setDataAndType(uri, "application/pdf");
                } else if (type.equals("image")) {
                    shareIntent.setDataAndType(uri, "image/*");
                } else {
                    shareIntent.setDataAndType(uri, "text/csv");
                }
                // Lets the receiving app read the content URI without holding file permissions
                // itself.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A null current activity, or no app able to handle the intent, throws here and
                // goes to the error callback.
                this.getCurrentActivity().startActivity(shareIntent);

                completeCallback.invoke(null, "true");
            }

        } catch (Exception e) {
            completeCallback.invoke(e.toString(), null);
        }
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "JavaBridge";
    }
}
