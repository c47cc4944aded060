/*
 * Tests setting a track as the default ringtone, notification or alarm sound from a row's context
 * menu, where groups 1, 2 and 3 pick those kinds in that order. Each test has its own Host, and
 * external storage is mounted before it. canWrite() switches the write-settings app-op.
 * assertSet() follows the default sound's uri through the content resolver to a file and checks
 * its folder and bytes against the asset.
 */
package com.valtavel.riad.asalehen;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * JUnit makes a new test instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void mount() {
        // refusals unmounts it partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void canWrite(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for refused write-settings access, MODE_ALLOWED for granted, for
        // this app's uid and package.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertSet(int type, String dir, String asset) throws Exception {
        // The system's current default sound of that type; the tests read null as never set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        String path;
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            // Fails when the uri has no row; the DATA column holds the file's path.
            assertTrue(c.moveToFirst());
            path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
        File file = new File(path);
        // The file must sit directly in the public directory of that kind, e.g. Ringtones for
        // TYPE_RINGTONE.
        assertEquals(new File(Environment.getExternalStorageDirectory(), dir), file.getParentFile());
        byte[] expected;
        try (InputStream in = host.app.getAssets().open("Audio221421/playlist_0/" + asset)) {
            // available() is taken as the asset's full length, and a single read must fill it,
            // else the count check fails.
            expected = new byte[in.available()];
            assertEquals(expected.length, in.read(expected));
        }
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    /** With both permissions each of the three items makes the copied track that default sound. */
    @Test
    public void setsEachDefaultSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio221421 a = host.open().get();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        // Rows 0, 1 and 2 hold these assets; g - 1 picks both row and kind, so g = 2 sets row 1's
        // chime.wav as TYPE_NOTIFICATION under Notifications.
        String[] assets = {"intro.wav", "chime.wav", "bell.wav"};
        for (int g = 1; g <= 3; g++) {
            // Fails if the row's menu has no item of group g.
            assertNotNull(host.contextItem(a, g - 1, g));
            assertSet(types[g - 1], dirs[g - 1], assets[g - 1]);
        }
    }

    /** Without write-settings the dialog comes first, OK opens the system screen, and its return saves. */
    @Test
    public void writeSettingsScreenThenSave() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        canWrite(false);
        Audio221421 a = host.open().get();
        // Row 0, group 2: the notification sound.
        host.contextItem(a, 0, 2);
        ShadowActivity sa = shadowOf(a);
        // Nothing is started before the dialog's OK.
        assertNull(sa.peekNextStartedActivityForResult());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // Nothing is set while the settings screen is open.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Access is granted before the result arrives; even a cancelled result then saves.
        canWrite(true);
        sa.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "intro.wav");
    }

    /** Without storage the request goes out with the kind as code; a grant saves, a denial starts nothing. */
    @Test
    public void storageRequestThenGrantOrDenial() throws Exception {
        Audio221421 a = host.open().get();
        String[] perms = {STORAGE};
        // Storage is not granted here, so choosing the alarm, group 3, requests it.
        host.contextItem(a, 0, 3);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, r.requestCode);
        assertArrayEquals(perms, r.requestedPermissions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        shadowOf(host.app).grantPermissions(STORAGE);
        // Granted in the shadow as well as in the result, so both agree.
        a.onRequestPermissionsResult(3, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "intro.wav");
        // Denied now; group 1 asks again, with request code 1.
        shadowOf(host.app).denyPermissions(STORAGE);
        host.contextItem(a, 0, 1);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result starts no service, so the queue stays empty.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A live stream or no external storage gives its toast and starts nothing; no phone offers no ringtone item. */
    @Test
    public void refusals() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio221421 a = host.open().get();
        // Row 4 is the live stream; group 2 still has an item, and choosing it gives the toast.
        assertNotNull(host.contextItem(a, 4, 2));
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the ringtone choice for row 0 is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNotNull(host.contextItem(a, 0, 1));
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal set a sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // With no phone, group 1 disappears from the menu, so contextItem returns null.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(host.contextItem(a, 0, 1));
    }

    /** A remote track that cannot be fetched broadcasts ERROR and sets nothing. */
    @Test
    public void unreachableTrackBroadcastsError() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio221421 a = host.open().get();
        final List<String> got = new ArrayList<>();
        // Both outcomes are listened for, so a list holding only ERROR also shows that no
        // RINGTONE_SET followed.
        IntentFilter f = new IntentFilter("com.valtavel.riad.asalehen.SetRingtoneService.ERROR");
        f.addAction("com.valtavel.riad.asalehen.SetRingtoneService.RINGTONE_SET");
        // Matches broadcasts that carry the default category, as a filter must hold every category
        // of an intent.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, f);
        // Row 3 is the remote track; no TrackServer is open in this test, so fetching it fails.
        host.contextItem(a, 3, 2);
        assertEquals(Arrays.asList("com.valtavel.riad.asalehen.SetRingtoneService.ERROR"), got);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
