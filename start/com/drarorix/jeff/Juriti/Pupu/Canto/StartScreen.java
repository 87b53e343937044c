/*
 * The start: Robolectric is the host that runs one screen of the app, the way a device would.
 * It starts the radio-station stand-in, binds and starts the app's services as they are asked
 * for, launches the screen named by -Dscreen (Audio209485, Gallery108489 or Gallery108490),
 * writes target/screens/<screen>.png and prints the texts on screen:
 *   mvn -q test -Dtest=StartScreen -Dscreen=Audio209485
 * It holds the device parts the app uses: its services, a stand-in for the audio decoder, a
 * stand-in for MediaStore (MediaStoreProvider) and mounted external storage.
 * The tests use its host part (launch, device, settle) too.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;
    static MediaStoreProvider media;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio209485");
        RadioStation.start(RadioStation.PORT);
        try {
            Activity activity = launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).get();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + screen + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + " written to " + png);
            printTexts(root);
        } finally {
            RadioStation.stop();
        }
    }

    // Launches the screen on the device with the app's services bound as a device binds them, then settles.
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws InterruptedException {
        device();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class, null).onBind(null));
        bindCacheService(service(AudioCacheService.class, null));
        ActivityController<T> activity = Robolectric.buildActivity(screen).setup();
        settle();
        return activity;
    }

    // The device's parts that the app uses: no service running yet, the decoder, MediaStore, and
    // mounted external storage with the public folders on it.
    static void device() {
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider(StartScreen::decode);
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    // The audio screen binds the cache service by this intent; the host needs its binder for it.
    static void bindCacheService(Service cacheService) {
        Application app = RuntimeEnvironment.getApplication();
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
    }

    // Starts each service the app asks for, as a device would, until the app is quiet for a second.
    static void settle() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The host records the binds of Audio209485.onStart as starts too; a bind runs no command.
        Intent playerBind = new Intent("com.example.studio.Juriti.Pupu.Canto.audio.action.START", null, app, AudioService.class);
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        for (int quiet = 0; quiet < 10; quiet++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.filterEquals(playerBind) || intent.filterEquals(cacheBind)) {
                    continue;
                }
                Class<? extends Service> cls = shadowOf(intent).getIntentClass().asSubclass(Service.class);
                service(cls, intent).onStartCommand(intent, 0, ++startId);
                quiet = 0;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    // The one running instance of a service class, created on first use.
    static Service service(Class<? extends Service> cls, Intent intent) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
        }
        return service;
    }

    // The decoder: a URL plays for the length its WAV header gives, a live stream (sent with no
    // length) plays on, and a URL that can't be read has no media, so the player refuses it. An
    // asset comes as a file descriptor, whose bytes the host's DataSource does not carry: it plays
    // three seconds.
    private static MediaInfo decode(DataSource source) {
        String uri;
        // The host's DataSource keeps the path it stands for private.
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            uri = (String) path.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (!uri.startsWith("http")) {
            return new MediaInfo(3000, 0);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            byte[] header = new byte[44];
            new DataInputStream(connection.getInputStream()).readFully(header);
            if (connection.getContentLengthLong() < 0) {
                MediaInfo live = new MediaInfo(-1, 0);
                live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                return live;
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            return new MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // MediaStore as the app's target (API 28) has it: a row keeps the values it is given, _data
    // among them (null once deleted); query (for the _id) and delete go by _data, getType gives
    // the row's mime_type.
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            for (int id = 1; id <= rows.size(); id++) {
                if (hasData(id, args[0])) {
                    cursor.addRow(new Object[] { id });
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            for (int id = 1; id <= rows.size(); id++) {
                if (hasData(id, args[0])) {
                    rows.set(id - 1, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        private boolean hasData(int id, String path) {
            ContentValues row = rows.get(id - 1);
            return row != null && path.equals(row.getAsString("_data"));
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
