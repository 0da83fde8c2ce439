/*
 * Checks setting a track as ringtone, notification sound or alarm, and every gate before it: the
 * write-settings permission, storage permission, external storage, live streams and a device
 * without a phone. allowWriteSettings flips the app op on the shadow, and assertSoundSet follows
 * the default sound's URI into the media store to check its folder, its type flag and that its
 * bytes are the bundled tone.
 */
package com.pelvitia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends ScreenTestBase {
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for refused permission to write system settings, which makes the
        // screen explain itself and ask before setting anything.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of a type, as the media store holds it: its folder, its kind and its bytes. */
    private void assertSoundSet(int type, String folder, String kindColumn) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        try (Cursor row = device.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, kindColumn}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(folder));
            // The type column is a flag, so 1 means the stored file is marked as this kind of
            // sound.
            assertEquals(1, row.getInt(1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = device.app.getContentResolver().openInputStream(sound)) {
            in.transferTo(bytes);
        }
        assertArrayEquals(asset("tone.wav"), bytes.toByteArray());
    }

    @Test
    public void setsTheRingtoneNotificationSoundAndAlarm() throws Exception {
        // With both permissions already held, each menu pick sets its sound at once, with no
        // dialog.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.hold(0, "Set as ringtone");
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        screen.hold(0, "Set as notification sound");
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        screen.hold(0, "Set as alarm");
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void asksForWriteSettingsThenStorageThenSets() throws Exception {
        allowWriteSettings(false);
        screen.hold(0, "Set as alarm");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        // Accepting the explanation opens the system screen that grants this package the right to
        // write settings.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.pelvitia.app", settings.getDataString());

        allowWriteSettings(true);
        // Once settings may be written, the result moves on to asking for storage, and the granted
        // answer finally sets the alarm.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        device.idle();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void cancelledOrRefusedStepsSetNothing() {
        allowWriteSettings(false);
        screen.hold(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.idle();
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(true);
        screen.hold(0, "Set as ringtone");
        // A denied storage permission leaves the ringtone unset.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        device.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesALiveStreamNoStorageAndARingtoneWithoutAPhone() {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream, which cannot become a sound.
        screen.hold(2, "Set as alarm");
        assertEquals("Unable to set a live stream as the alarm", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.hold(0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Storage is mounted again so the phone check below fails for its own reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone the menu hides the ringtone entry, yet selecting it directly must still
        // refuse with a toast and set nothing.
        assertTrue(!screen.contextMenu(0).contains("Set as ringtone"));
        activity.onContextItemSelected(contextItem(1, 0));
        assertEquals("Unable to set a ringtone on a device with no phone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }
}
