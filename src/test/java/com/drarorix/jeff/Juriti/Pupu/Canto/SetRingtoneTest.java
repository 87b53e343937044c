/*
 * Tests setting a track from the Audio209485 screen as ringtone, notification or alarm sound. A
 * long press opens the track's context menu, and a pick may pass through the write-settings or the
 * storage permission flow; then the ringtone service copies the sound to public storage, adds a
 * MediaStore row and sets the default. Each test launches the screen, drives dialogs through
 * choose, confirm and grant, runs the started services with runServices and checks results with
 * assertSet or assertNone. broadcasts records each RINGTONE_SET or ERROR action, so the number of
 * new entries tells how many jobs finished.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String FOLDER = "Audio209485/playlist_685658_633959_209485";
    /**
     * The values PackageManager uses for a granted and a denied permission, passed to
     * onRequestPermissionsResult.
     */
    private static final int GRANTED = 0, DENIED = -1;
    /**
     * Context menu entries, matched by their titles.
     */
    private static final int RINGTONE = R.string.audio_context_menu_ringtone;
    private static final int NOTIFICATION = R.string.audio_context_menu_notification_sound;
    private static final int ALARM = R.string.audio_context_menu_alarm_sound;
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Uses PlaylistManagerTest's retrying start, since the screen's playlist and its streamed
        // tracks need the stub.
        PlaylistManagerTest.startRadio();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Storage is granted by default; the tests that need the request deny it first.
        shadowOf(app).grantPermissions(STORAGE);
    }

    @After
    public void tearDown() {
        RadioStation.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Settings.System.canWrite follows this app op.
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes the permission refused and MODE_ALLOWED makes it granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio209485 startScreen() throws InterruptedException {
        return StartScreen.launch(Audio209485.class).get();
    }

    // Lets the device run what the screen started; returns how many ringtone jobs reported.
    private int runServices() throws InterruptedException {
        int before = broadcasts.size();
        // Only broadcasts that arrive while settling are counted, so earlier results are not.
        StartScreen.settle();
        return broadcasts.size() - before;
    }

    // Long-presses a track row: the context menu the screen builds for it.
    private AlertDialog openMenu(Audio209485 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Laid out at 1000x1000 so the rows exist as children; row is a child index, so it must be
        // among the rows that fit.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(row).performLongClick();
        // The context menu is the most recently shown dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Picks the menu entry titled by menuRes; false when the menu has none.
    private boolean pick(AlertDialog menu, int menuRes) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are found by their text rather than their position, so a menu without the
            // entry gives false.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(menuRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return true;
            }
        }
        return false;
    }

    private void choose(Audio209485 activity, int row, int menuRes) {
        assertTrue(pick(openMenu(activity, row), menuRes));
    }

    private void confirm(int button, int messageRes) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last shown dialog, a support AlertDialog, is the one the last pick opened.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) shown.get(shown.size() - 1);
        // Its message must be the expected request, so the wrong dialog is never clicked.
        assertEquals(app.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private void grant(Audio209485 activity, int result) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the storage permission is requested.
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // Nothing may run while the request is pending.
        assertEquals(0, runServices());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
    }

    // Checks the copied file, its MediaStore row and the default sound of that type.
    private void assertSet(int type, String folder, String file, String title, String flag) {
        File copy = new File(getExternalStoragePublicDirectory(folder), file);
        // The copy sits in the public folder for that type and is larger than 44 bytes.
        assertTrue(copy.length() > 44);
        List<ContentValues> rows = StartScreen.media.rows;
        // The newest row is the one this job inserted.
        ContentValues row = rows.get(rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertEquals(title, row.getAsString("title"));
        assertEquals("audio/x-wav", row.getAsString("mime_type"));
        for (String f : new String[] { "is_ringtone", "is_notification", "is_alarm" }) {
            // Only the flag named for the type is true.
            assertEquals(f, f.equals(flag), row.getAsBoolean(f));
        }
        // The default for this type points at the row whose id is its 1-based position in rows;
        // e.g. a second insert gives id 2.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), rows.size()), getActualDefaultRingtoneUri(app, type));
        // The job's last broadcast is RINGTONE_SET.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
    }

    private void assertRingtone() {
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "track1.wav", "First Tone", "is_ringtone");
    }

    private void assertNone(int type, String folder, String file) {
        assertFalse(new File(getExternalStoragePublicDirectory(folder), file).exists());
        assertNull(getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void ringtoneOnAssetTrack() throws Exception {
        Audio209485 activity = startScreen();
        choose(activity, 0, RINGTONE);
        assertEquals(1, runServices());
        assertRingtone();
        try (InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            // The copy is exactly as long as the asset it came from.
            assertEquals(asset.available(), new File(StartScreen.media.rows.get(0).getAsString("_data")).length());
        }
        // Set again, it replaces its MediaStore row.
        choose(activity, 0, RINGTONE);
        assertEquals(1, runServices());
        assertRingtone();
        // Setting the tone again left row 0 null and appended a new row, id 2, which is now the
        // default.
        assertNull(StartScreen.media.rows.get(0));
    }

    @Test
    public void notificationAndAlarmOnAssetAndDownloadedStream() throws Exception {
        Audio209485 activity = startScreen();
        choose(activity, 1, NOTIFICATION);
        assertEquals(1, runServices());
        // Row 1 is an asset, copied as track2.wav.
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "track2.wav", "Second Tone", "is_notification");
        choose(activity, 2, ALARM);
        assertEquals(1, runServices());
        // Row 2 is a stream, downloaded to stream.wav before it is set.
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "stream.wav", "Streamed Tone", "is_alarm");
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedThenTheSoundSet() throws Exception {
        setCanWrite(false);
        Audio209485 activity = startScreen();
        choose(activity, 0, RINGTONE);
        // Without write-settings the pick shows a request dialog; accepting opens the system
        // screen for this package.
        confirm(DialogInterface.BUTTON_POSITIVE, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), screen.intent.getData());
        // Nothing runs while the system screen is open.
        assertEquals(0, runServices());
        setCanWrite(true);
        // The result code is RESULT_CANCELED, yet the job still runs, since the permission now
        // holds.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, runServices());
        assertRingtone();
    }

    @Test
    public void withoutStorageTheRequestThenTheSoundSetWhenGranted() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        Audio209485 activity = startScreen();
        choose(activity, 0, RINGTONE);
        // Granting runs the pending pick.
        grant(activity, GRANTED);
        assertEquals(1, runServices());
        assertRingtone();
        // A refusal sets nothing.
        choose(activity, 1, ALARM);
        // Denied: nothing is copied and no default is set.
        grant(activity, DENIED);
        assertEquals(0, runServices());
        assertNone(TYPE_ALARM, DIRECTORY_ALARMS, "track2.wav");
    }

    @Test
    public void refusalsShowTheirMessageAndAFailedCopyBroadcastsError() throws Exception {
        // Saved playlist: an asset, a live stream, a stream the station does not serve.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio209485.class.getName(), FOLDER);
        builder.addTracks(new String[] { "track1.wav", "http://localhost:18000/live", "http://localhost:18000/gone.wav" },
                new String[] { "First Tone", "Local Radio", "Gone" }, new String[] { "", "", "" }, new String[] { "asset", "live", "stream" });
        // Saved under the file name and id the screen loads, so the screen shows these three rows.
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio209485_playlist.json");
        Audio209485 activity = startScreen();

        // With storage unmounted, the alarm pick is refused by a toast that names the sound type.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        choose(activity, 0, ALARM);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // A live stream cannot be set; the toast names the notification sound.
        choose(activity, 1, NOTIFICATION);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // A ringtone picked as the phone goes is refused; without phone the menu offers none.
        AlertDialog menu = openMenu(activity, 0);
        // The phone type becomes none after the menu was built, so the entry is still there;
        // picking it shows the Wi-Fi refusal.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, RINGTONE));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened now has no ringtone entry.
        assertFalse(pick(openMenu(activity, 0), RINGTONE));
        // None of the refusals started a job.
        assertEquals(0, runServices());
        assertTrue(broadcasts.isEmpty());

        choose(activity, 2, ALARM);
        // The download fails: the one job reports ERROR alone and leaves no file, default or
        // MediaStore row.
        assertEquals(1, runServices());
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertNone(TYPE_ALARM, DIRECTORY_ALARMS, "gone.wav");
        assertTrue(StartScreen.media.rows.isEmpty());
    }

    @Test
    public void cancelledOrRefusedWriteSettingsSetsNothing() throws Exception {
        setCanWrite(false);
        Audio209485 activity = startScreen();
        choose(activity, 0, RINGTONE);
        // Declining the request starts no system screen.
        confirm(DialogInterface.BUTTON_NEGATIVE, R.string.write_settings_permission_request);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Back from the system screen without the permission, then granted later: nothing is pending.
        choose(activity, 1, NOTIFICATION);
        confirm(DialogInterface.BUTTON_POSITIVE, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The first return comes without the permission: nothing is set and the pick is dropped.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        // A second return, with the permission now held, still sets nothing.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, runServices());
    }

    @Test
    public void storageRationaleDialogLeadsToTheRequest() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio209485 activity = startScreen();
        choose(activity, 0, ALARM);
        // When a rationale is due, a dialog comes before the request; declining it requests
        // nothing.
        confirm(DialogInterface.BUTTON_NEGATIVE, R.string.file_save_permission_request);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(activity, 0, RINGTONE);
        confirm(DialogInterface.BUTTON_POSITIVE, R.string.file_save_permission_request);
        // Accepting leads to the storage request; once it is granted the pick runs.
        grant(activity, GRANTED);
        assertEquals(1, runServices());
        assertRingtone();
    }
}
