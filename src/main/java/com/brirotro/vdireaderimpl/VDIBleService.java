/*
 * Runs an Android service that holds a partial wake lock for its whole life and can move between
 * foreground and background. Clients bind, get the instance through LocalBinder, and may call
 * setNotification before foreground so their notification is shown. The wake lock is taken in
 * onCreate and released in onDestroy, and START_STICKY asks the system to restart the service
 * after killing it.
 */
package com.brirotro.vdireaderimpl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.brirotro.vdiutility.viLog;

public class VDIBleService extends Service {
    /**
     * Every onBind returns this same binder, so all bound clients reach one service instance.
     */
    private final IBinder binder = new LocalBinder();

    private Notification notification;

    private PowerManager.WakeLock wakeLock;

    public class LocalBinder extends Binder {
        public VDIBleService getService() {
            return VDIBleService.this;
        }
    }

    public void background() {
        // Passing true also removes the notification, but the stored notification stays for the
        // next foreground call.
        stopForeground(true);
    }

    public void foreground() {
        // Falls back to a plain notification when none was set before going foreground; from
        // Android 8 it needs a channel and a small icon, or startForeground is refused.
        if (notification == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("VDIBleService", "Thermometer", NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                notification = new Notification.Builder(this, channel.getId()).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build();
            } else {
                notification = new Notification();
            }
        }
        // The fixed id means repeated calls replace one notification rather than posting another.
        startForeground(1231, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        viLog.i("@@@VDIBleService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        viLog.i("@@@VDIBleService", "onCreate");
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
        // Acquired without a timeout, so the CPU stays awake until onDestroy releases the lock.
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // The isHeld check keeps a second release from underflowing the reference-counted lock,
        // which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            viLog.i("@@@VDIBleService", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        viLog.i("@@@VDIBleService", "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }

    public void setNotification(Notification n) {
        notification = n;
    }
}
