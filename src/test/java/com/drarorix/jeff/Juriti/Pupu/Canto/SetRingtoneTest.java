package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    // MediaStore's stand-in on the host: keeps the rows it is given (null once deleted).
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        Uri last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            last = ContentUris.withAppendedId(uri, rows.size());
            return last;
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            assertEquals("_data=?", selection);
            int n = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && rows.get(i).getAsString("_data").equals(args[0])) {
                    rows.set(i, null);
                    n++;
                }
            }
            return n;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int tries = 0; ; tries++) {
            try {
                RadioStation.start(RadioStation.PORT);
                break;
            } catch (java.io.IOException e) {
                if (tries == 60) throw e;
                Thread.sleep(1000);  // another test holds the port
            }
        }
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders lie on the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
    }

    @After
    public void tearDown() {
        RadioStation.stop();
    }

    // Settings.System.canWrite follows this app op.
    private void setCanWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio209485 startScreen() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Audio209485 activity = Robolectric.buildActivity(Audio209485.class).setup().get();
        runServices();
        return activity;
    }

    // Runs the started intent services as a device would; returns how many ringtone jobs ran.
    private int runServices() {
        int jobs = 0;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio209485_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio209485_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                jobs++;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return jobs;
    }

    // Long-presses a track row: the context menu the screen builds for it.
    private AlertDialog openMenu(Audio209485 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Picks the menu entry titled by menuRes; false when the menu has none.
    private boolean pick(AlertDialog menu, int menuRes) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(menuRes))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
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
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) shown.get(shown.size() - 1);
        assertEquals(app.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Checks the copied file, its MediaStore row and the default sound of that type.
    private void assertSet(int type, String folder, String file, String title, String flag) {
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), file);
        assertTrue(copy.length() > 44);
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertEquals(title, row.getAsString("title"));
        assertEquals("audio/x-wav", row.getAsString("mime_type"));
        for (String f : new String[] { "is_ringtone", "is_notification", "is_alarm" }) {
            assertEquals(f, f.equals(flag), row.getAsBoolean(f));
        }
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
    }

    private void assertRingtone(Audio209485 activity) {
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav", "First Tone", "is_ringtone");
    }

    @Test
    public void ringtoneOnAssetTrack() throws Exception {
        Audio209485 activity = startScreen();
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertEquals(1, runServices());
        assertRingtone(activity);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        try (InputStream asset = app.getAssets().open("Audio209485/playlist_685658_633959_209485/track1.wav")) {
            assertEquals(asset.available(), copy.length());
        }
        // Set again, it replaces its MediaStore row.
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertEquals(1, runServices());
        assertRingtone(activity);
        assertNull(media.rows.get(0));
    }

    @Test
    public void notificationAndAlarmOnAssetAndDownloadedStream() {
        Audio209485 activity = startScreen();
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(1, runServices());
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav", "Second Tone", "is_notification");
        choose(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(1, runServices());
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "stream.wav", "Streamed Tone", "is_alarm");
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedThenTheSoundSet() {
        setCanWrite(false);
        Audio209485 activity = startScreen();
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        confirm(DialogInterface.BUTTON_POSITIVE, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), screen.intent.getData());
        assertEquals(0, runServices());
        setCanWrite(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, runServices());
        assertRingtone(activity);
    }

    @Test
    public void withoutStorageTheRequestThenTheSoundSetWhenGranted() {
        shadowOf(app).denyPermissions(STORAGE);
        Audio209485 activity = startScreen();
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        assertEquals(0, runServices());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, runServices());
        assertRingtone(activity);
        // A refusal sets nothing.
        choose(activity, 1, R.string.audio_context_menu_alarm_sound);
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(0, runServices());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsShowTheirMessageAndAFailedCopyBroadcastsError() throws Exception {
        // A saved playlist holding an asset, a live stream and a stream the station does not serve.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio209485.class.getName(), "Audio209485/playlist_685658_633959_209485");
        builder.addTracks(new String[] { "track1.wav", "http://localhost:18000/live", "http://localhost:18000/gone.wav" },
                new String[] { "First Tone", "Local Radio", "Gone" }, new String[] { "", "", "" }, new String[] { "asset", "live", "stream" });
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio209485_playlist.json");
        Audio209485 activity = startScreen();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // A ringtone picked as the phone goes is refused; without phone the menu offers none.
        AlertDialog menu = openMenu(activity, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, R.string.audio_context_menu_ringtone));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(pick(openMenu(activity, 0), R.string.audio_context_menu_ringtone));
        assertEquals(0, runServices());
        assertTrue(broadcasts.isEmpty());

        choose(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(1, runServices());
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.wav").exists());
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void cancelledOrRefusedWriteSettingsSetsNothing() {
        setCanWrite(false);
        Audio209485 activity = startScreen();
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        confirm(DialogInterface.BUTTON_NEGATIVE, R.string.write_settings_permission_request);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Back from the system screen without the permission, then granted later: nothing is pending.
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        confirm(DialogInterface.BUTTON_POSITIVE, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, runServices());
    }

    @Test
    public void storageRationaleDialogLeadsToTheRequest() {
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio209485 activity = startScreen();
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        confirm(DialogInterface.BUTTON_NEGATIVE, R.string.file_save_permission_request);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        confirm(DialogInterface.BUTTON_POSITIVE, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, runServices());
        assertRingtone(activity);
    }

    @Test
    public void serviceBroadcastsErrorWhenTheAssetIsMissing() {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("none.wav", "None", "", AudioItem.Source.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio209485/playlist_685658_633959_209485");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        assertEquals(1, runServices());
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "none.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
