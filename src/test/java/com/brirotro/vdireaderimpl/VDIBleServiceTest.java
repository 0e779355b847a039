/*
 * Checks VDIBleService under Robolectric: a wake lock held from creation until destruction, a
 * binder that hands back the service, a sticky start result, and foreground switching, first with
 * a fallback notification and then with one given through setNotification.
 */
package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class VDIBleServiceTest {

    @Test
    public void holdsAWakeLockWhileItLivesAndMovesBetweenForegroundAndBackground() {
        ServiceController<VDIBleService> controller = Robolectric.buildService(VDIBleService.class).create();
        VDIBleService service = controller.get();
        // Nothing else in this test takes a wake lock, so the latest one is the lock acquired
        // while the service was created.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertSame(service, ((VDIBleService.LocalBinder) service.onBind(new Intent())).getService());
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        ShadowService shadow = shadowOf(service);
        service.foreground();
        // The fallback notification is shown under id 1231.
        assertEquals(1231, shadow.getLastForegroundNotificationId());
        // Android 8 and later refuse a foreground notification without a channel and an icon
        Notification fallback = shadow.getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(fallback.getChannelId()));
        assertNotNull(fallback.getSmallIcon());
        // A bare Notification is set so the identity check can prove that foreground now shows it
        // instead of the fallback.
        Notification notification = new Notification();
        service.setNotification(notification);
        service.foreground();
        assertSame(notification, shadow.getLastForegroundNotification());
        service.background();
        assertTrue(shadow.isForegroundStopped());

        controller.destroy();
        // Destroying the service releases the lock it held since create.
        assertFalse(wakeLock.isHeld());
    }
}
