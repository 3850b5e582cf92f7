/*
 * Follows reminders end to end. Enabling them in settings asks for the notification permission,
 * and the grant schedules an alarm. Firing the alarm posts notification 501, whose title carries
 * the forecast the overview shows. A boot broadcast schedules the alarm again after it was
 * removed.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Test public void remindersSetTheAlarmWhichPostsTheOverviewForecastAndBootSetsItAgain() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, AccessTest.oneAccount());
        MainActivity a = app.get();
        User.tapDescribed(a, "Abrir configurações");
        Host.tap(a, "Preferências do app");
        Host.tap(a, "Ativar lembretes");
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        assertEquals(90, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(asked);
        // Robolectric records the permission request but never answers it, so the grant is set on
        // the application and the result is delivered by hand with the same request code, 90.
        a.onRequestPermissionsResult(90, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Host.shows(a, "Desativar lembretes"));
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        assertNotNull(alarms.peekNextScheduledAlarm());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is handled on the main looper, so the looper must be drained
        // before the notification is read.
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(501);
        String title = posted.extras.getString(Notification.EXTRA_TITLE);
        String amount = a.money(250000);
        assertTrue(title, title.startsWith("Saldo previsto: " + amount));
        Host.tap(a, "Visão geral");
        assertTrue(Host.texts(a.getWindow().getDecorView()).toString(), Host.shows(a, amount));

        // getNextScheduledAlarm, unlike peekNextScheduledAlarm, takes the alarm out of the
        // schedule, leaving nothing until the boot broadcast sets it again.
        alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }
}
