/*
 * Runs both photo gallery screens through the same checks: opening and swiping, captions across
 * recreation, setting a photo as wallpaper with and without the storage permission, and export
 * numbering, plus AspectRatioImageView's measuring. Expected titles, captions and bytes are read
 * from each gallery's string arrays and asset files, found by the gallery's name, so the checks
 * follow whatever those resources hold. A shadow replaces WallpaperManager.setStream to capture
 * the written bytes; setUp clears them and tearDown resets Glide between tests. Helpers assert as
 * they go, so a test stops at the step that fails.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

// Robolectric's WallpaperManager shadow names a class SDK 35 lacks: Wallpapers stands in for it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.Wallpapers.class)
public class GalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Resource names of the two galleries; start maps G1 to Gallery108489 and any other name to
     * Gallery108490.
     */
    private static final String G1 = "Gallery108489", G2 = "Gallery108490";

    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Bytes last passed to setStream, or null when nothing has been set since setUp.
         */
        static byte[] wallpaper;
        @Implementation
        protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws java.io.IOException {
            wallpaper = data.readAllBytes();
            // A non-zero return is taken by callers as the new wallpaper's id, meaning the set
            // worked.
            return 1;
        }
    }

    @Before
    public void setUp() {
        // The field is static, so it is cleared before each test to keep one test's wallpaper out
        // of the next.
        Wallpapers.wallpaper = null;
    }

    // A load a test leaves unfinished would hold its key in Glide's engine for the next test
    @After
    public void tearDown() throws Exception {
        // Glide.tearDown is not public, hence reflection; the method is static, so invoke gets
        // null as its target.
        java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    private static ActivityController<? extends Activity> start(String gallery) throws Exception {
        Class<? extends Activity> type = gallery.equals(G1) ? Gallery108489.class : Gallery108490.class;
        return StartScreen.launch(type);
    }

    // Where the galleries export photos, on the device's storage
    private static File dir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Juriti Pupu Canto");
    }

    private static String[] array(String gallery, String kind) {
        Context app = RuntimeEnvironment.getApplication();
        // Looks up the array named gallery + "_photo_" + kind, for example
        // Gallery108489_photo_titles; the kinds used here are files, titles and captions.
        return app.getResources().getStringArray(app.getResources().getIdentifier(gallery + "_photo_" + kind, "array", app.getPackageName()));
    }

    private static byte[] asset(String gallery, int index) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(
                gallery + "/gallery_685658_633959_" + gallery.substring(7) + "/" + array(gallery, "files")[index])) {
            return in.readAllBytes();
        }
    }

    // The pager's page showing the index-th photo
    private static View page(Activity activity, String gallery, int index) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Pages are found by their title text rather than by child index, since the pager's child
        // order need not follow adapter positions. Null means that page is not built.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (array(gallery, "titles")[index].contentEquals(((TextView) child.findViewById(R.id.photo_title)).getText())) return child;
        }
        return null;
    }

    private static boolean captionShown(View page) {
        return page.findViewById(R.id.caption_layout).getVisibility() == View.VISIBLE;
    }

    // A drag over most of a page to the left, let go and scrolled to its end
    private static void swipe(ViewPager pager) throws InterruptedException {
        int from = pager.getCurrentItem();
        pager.beginFakeDrag();
        // A drag of 70% of the page width is enough for the release to pick the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Nothing draws the pager, so computeScroll is called by hand to carry the scroller to its
        // end and complete the page change before the assert.
        pager.computeScroll();
        pager.computeScroll();
        StartScreen.settle();
        assertEquals(from + 1, pager.getCurrentItem());
    }

    private void opensOnFirstPhotoAndSwipes(String gallery) throws Exception {
        Activity activity = start(gallery).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Checks pages 0 to 2, swiping before each page after the first, so each gallery needs at
        // least three photos.
        for (int i = 0; i < 3; i++) {
            if (i > 0) swipe(pager);
            View page = page(activity, gallery, i);
            assertEquals(array(gallery, "captions")[i], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
            assertTrue(captionShown(page));
            // Glide decodes on its own threads and hands the drawable over on the main looper
            AspectRatioImageView image = page.findViewById(R.id.photo);
            // Waits up to 100 settles for the drawable; if none arrives, the next line throws on
            // null.
            for (int wait = 0; wait < 100 && image.getDrawable() == null; wait++) StartScreen.settle();
            // decoded as GlideConfiguration asks
            assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) image.getDrawable()).getBitmap().getConfig());
            // width|height: the photo's own ratio, as large as the frame allows
            image.requestLayout();
            StartScreen.settle();
            double w = image.getWidth(), h = image.getHeight(), pw = pager.getWidth(), ph = pager.getHeight();
            // The image fits inside the pager and fills it along at least one side.
            assertTrue(w <= pw && h <= ph && (w == pw || h == ph));
            // w/h matches the drawable's own ratio within 0.02 to allow for whole-pixel sizes; a
            // 200x100 photo gives 2.0.
            assertEquals(w / h, image.getDrawable().getIntrinsicWidth() / (double) image.getDrawable().getIntrinsicHeight(), 0.02);
        }
    }

    @Test public void gallery1OpensOnFirstPhotoAndSwipes() throws Exception { opensOnFirstPhotoAndSwipes(G1); }
    @Test public void gallery2OpensOnFirstPhotoAndSwipes() throws Exception { opensOnFirstPhotoAndSwipes(G2); }

    private void captionsToggleAndSurviveRotation(String gallery) throws Exception {
        ActivityController<? extends Activity> controller = start(gallery);
        Activity activity = controller.get();
        // Toggling captions hides them: the current page's caption gets an animation, while the
        // next page, off screen, is hidden with none.
        shadowOf(activity).clickMenuItem(R.id.captions);
        View current = page(activity, gallery, 0), next = page(activity, gallery, 1);
        assertFalse(captionShown(current));
        assertNotNull("current page animated", current.findViewById(R.id.caption_layout).getAnimation());
        assertFalse(captionShown(next));
        assertNull(next.findViewById(R.id.caption_layout).getAnimation());
        // Pages built after the toggle start hidden too, and toggling on page 2 shows them again.
        // The last click leaves them hidden before the activity is recreated.
        for (int i = 0; i < 2; i++) swipe((ViewPager) activity.findViewById(R.id.pager));
        assertFalse(captionShown(page(activity, gallery, 2)));
        shadowOf(activity).clickMenuItem(R.id.captions);
        assertTrue(captionShown(page(activity, gallery, 2)));
        shadowOf(activity).clickMenuItem(R.id.captions);

        // recreate rebuilds the activity the way rotation does; it must keep page 2 and the hidden
        // captions, and one toggle then shows them.
        activity = controller.recreate().get();
        StartScreen.settle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(captionShown(page(activity, gallery, 2)));
        shadowOf(activity).clickMenuItem(R.id.captions);
        assertTrue(captionShown(page(activity, gallery, 2)));
    }

    @Test public void gallery1CaptionsToggleAndSurviveRotation() throws Exception { captionsToggleAndSurviveRotation(G1); }
    @Test public void gallery2CaptionsToggleAndSurviveRotation() throws Exception { captionsToggleAndSurviveRotation(G2); }

    // The MediaStore uri that the ATTACH_DATA chooser last started offers
    private static Uri offered(Activity activity) {
        // Reads the next started activity, so each call consumes one. The chooser wraps an
        // ATTACH_DATA intent whose data is the uri handed over.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        return setAs.getData();
    }

    private static void longPressWallpaper(Activity activity, String gallery, int index) {
        // performLongClick returns true only if the press was handled. Item 0 of the dialog must
        // be the wallpaper entry before it is clicked.
        assertTrue(page(activity, gallery, index).findViewById(R.id.photo).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    private void setsWallpaperWithPermission(String gallery) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        Activity activity = start(gallery).get();
        File first = new File(dir(), "wallpaper.jpg"), second = new File(dir(), "wallpaper1.jpg");
        // The first export is found in MediaStore (row 1), the second is added
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, first.getAbsolutePath());
        // In the empty store this row takes id 1, and the second export's insert takes id 2.
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // The menu item exports the current photo, byte for byte the asset, as wallpaper.jpg.
        assertArrayEquals(asset(gallery, 0), Files.readAllBytes(first.toPath()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), offered(activity));

        swipe((ViewPager) activity.findViewById(R.id.pager));
        // wallpaper.jpg already exists, so the long-press export on page 1 goes to wallpaper1.jpg.
        longPressWallpaper(activity, gallery, 1);
        assertArrayEquals(asset(gallery, 1), Files.readAllBytes(second.toPath()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), offered(activity));

        // Nothing takes the chooser: WallpaperManager sets the photo, the toast follows the change
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(asset(gallery, 1), Wallpapers.wallpaper);
        // No toast appears before the change broadcast, and two broadcasts still yield a single
        // toast.
        assertNull(ShadowToast.getLatestToast());
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            StartScreen.settle();
        }
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void gallery1SetsWallpaperWithPermission() throws Exception { setsWallpaperWithPermission(G1); }
    @Test public void gallery2SetsWallpaperWithPermission() throws Exception { setsWallpaperWithPermission(G2); }

    // The user's answer to the activity's permission request
    private static void answer(Activity activity, int result) {
        // Request code 2 is the one the screen uses for the storage permission.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Consumes the activity the request started, so a later offered call reads the chooser.
        shadowOf(activity).getNextStartedActivity();
        // The grant is recorded in the application shadow as well, so later permission checks
        // pass.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(WRITE);
        ((android.support.v4.app.FragmentActivity) activity).onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {result});
    }

    private void asksForPermission(String gallery) throws Exception {
        Activity activity = start(gallery).get();
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // After a denial, nothing is started and no export folder is created.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dir().exists());

        // Refused before: the rationale comes first, its OK asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // The rationale is a support AlertDialog, and its positive button requests the permission
        // again.
        longPressWallpaper(activity, gallery, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // After the grant, the chooser is offered and the export is written to wallpaper.jpg.
        offered(activity);
        assertArrayEquals(asset(gallery, 0), Files.readAllBytes(new File(dir(), "wallpaper.jpg").toPath()));
    }

    @Test public void gallery1AsksForPermission() throws Exception { asksForPermission(G1); }
    @Test public void gallery2AsksForPermission() throws Exception { asksForPermission(G2); }

    @Test
    public void exportTakesTheFirstFreeNumberAndCopiesThePhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        Activity activity = start(G2).get();
        File dir = dir();
        // mkdirs returns true only if it created the folder, so none existed yet.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "wallpaper.jpg").toPath(), new byte[] {1});
        Files.write(new File(dir, "wallpaper2.jpg").toPath(), new byte[] {2});
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // With wallpaper.jpg and wallpaper2.jpg taken, the third photo goes to wallpaper1.jpg, the
        // lowest free number, and wallpaper2.jpg keeps its byte.
        assertArrayEquals(asset(G2, 2), Files.readAllBytes(new File(dir, "wallpaper1.jpg").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(dir, "wallpaper2.jpg").toPath()));
    }

    // Measured size of a 200x100 photo in an AspectRatioImageView scaling by the given dimension
    private static String measure(String dimension, int width, int widthMode, int height, int heightMode) {
        Context app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_dimension, dimension).build());
        BitmapDrawable drawable = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // A fixed target density keeps the drawable's intrinsic size from depending on the screen;
        // the expectations treat it as 200x100.
        drawable.setTargetDensity(160);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresByWidthHeightOrBoth() {
        int exactly = MeasureSpec.EXACTLY, atMost = MeasureSpec.AT_MOST;
        // "width": the exact 400 sets the width, and the 2:1 ratio gives a height of 200.
        assertEquals("400x200", measure("width", 400, exactly, 1000, atMost));
        // "height": the exact 300 sets the height, giving a width of 600 within the 1000 allowed.
        assertEquals("600x300", measure("height", 1000, atMost, 300, exactly));
        // Both dimensions: 400 wide would need 200 high, more than 150, so the height limits the
        // size and the width becomes 300.
        assertEquals("300x150", measure("width|height", 400, atMost, 150, atMost));
        // In a vertical scroll container the height is unspecified: the width bounds it
        assertEquals("400x200", measure("width|height", 400, atMost, 0, MeasureSpec.UNSPECIFIED));
    }
}
