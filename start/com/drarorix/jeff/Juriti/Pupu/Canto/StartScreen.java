/*
 * The start: Robolectric is the host that runs one screen of the app, the way a device would.
 * It starts the radio-station stand-in, binds and starts the app's services as they are asked
 * for, launches the screen named by -Dscreen (Audio209485, Gallery108489 or Gallery108490),
 * writes target/screens/<screen>.png and prints the texts on screen:
 *   mvn -q test -Dtest=StartScreen -Dscreen=Audio209485
 * The tests use its host part (launch, settle) too.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio209485");
        RadioStation.start(RadioStation.PORT);
        try {
            Activity activity = launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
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

    // Launches the screen with the app's services bound as a device binds them, then settles.
    static <T extends Activity> T launch(Class<T> screen) throws InterruptedException {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class, null).onBind(null));
        bindCacheService(service(AudioCacheService.class, null));
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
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
        for (int quiet = 0; quiet < 10; quiet++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getAction() == null) {
                    continue; // the host records a bind as a start too; a bind runs no command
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
