package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Robolectric's own WallpaperManager shadow names a class SDK 35 lacks: this one keeps what is set
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.Wallpapers.class)
public class GalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String G1 = "Gallery108489", G2 = "Gallery108490";

    // The MediaStore of the app's target (API 28): rows keep the _data path they are given.
    public static class LegacyMediaStore extends ContentProvider {
        final List<String> paths = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString("_data"));
            return ContentUris.withAppendedId(uri, paths.size());
        }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            if (paths.contains(args[0])) cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        static byte[] wallpaper;
        @Implementation
        protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws java.io.IOException {
            wallpaper = data.readAllBytes();
            return 1;
        }
    }

    private LegacyMediaStore media;
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Juriti Pupu Canto");

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        Wallpapers.wallpaper = null;
    }

    // A load left unfinished by a test would hold its key in Glide's engine for the next one
    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static ActivityController<? extends Activity> start(String gallery) throws Exception {
        Class<? extends Activity> type = gallery.equals(G1) ? Gallery108489.class : Gallery108490.class;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        settle();
        return controller;
    }

    private static String[] array(String gallery, String kind) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getStringArray(res.getIdentifier(gallery + "_photo_" + kind, "array", RuntimeEnvironment.getApplication().getPackageName()));
    }

    // The page of the pager showing the photo titled as the index-th one
    private static View page(Activity activity, String gallery, int index) {
        ViewPager pager = activity.findViewById(R.id.pager);
        String title = array(gallery, "titles")[index];
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (title.contentEquals(((TextView) child.findViewById(R.id.photo_title)).getText())) return child;
        }
        return null;
    }

    // Glide decodes on its own threads and hands the drawable over on the main looper
    private static AspectRatioImageView photo(View page) throws InterruptedException {
        AspectRatioImageView image = page.findViewById(R.id.photo);
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) settle();
        assertNotNull("Glide loaded the photo", image.getDrawable());
        // decoded as GlideConfiguration asks
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) image.getDrawable()).getBitmap().getConfig());
        return image;
    }

    private static boolean captionShown(View page) {
        return page.findViewById(R.id.caption_layout).getVisibility() == View.VISIBLE;
    }

    private void opensOnFirstPhotoAndSwipes(String gallery) throws Exception {
        Activity activity = start(gallery).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            settle();
            View page = page(activity, gallery, i);
            assertEquals(array(gallery, "captions")[i], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
            assertTrue(captionShown(page));
            AspectRatioImageView image = photo(page);
            // sized by width|height within the frame: the photo's own ratio
            image.requestLayout();
            settle();
            int w = image.getDrawable().getIntrinsicWidth(), h = image.getDrawable().getIntrinsicHeight();
            assertTrue(image.getWidth() <= pager.getWidth() && image.getHeight() <= pager.getHeight());
            assertTrue(image.getWidth() == pager.getWidth() || image.getHeight() == pager.getHeight());
            assertEquals((double) w / h, (double) image.getWidth() / image.getHeight(), 0.02);
            if (i == 0) assertEquals(0, pager.getCurrentItem());
        }
    }

    @Test public void gallery1OpensOnFirstPhotoAndSwipes() throws Exception { opensOnFirstPhotoAndSwipes(G1); }
    @Test public void gallery2OpensOnFirstPhotoAndSwipes() throws Exception { opensOnFirstPhotoAndSwipes(G2); }

    private void captionsToggleAndSurviveRotation(String gallery) throws Exception {
        ActivityController<? extends Activity> controller = start(gallery);
        Activity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        shadowOf(activity).clickMenuItem(R.id.captions);
        View current = page(activity, gallery, 0), next = page(activity, gallery, 1);
        assertFalse(captionShown(current));
        assertNotNull("current page animated", current.findViewById(R.id.caption_layout).getAnimation());
        assertFalse(captionShown(next));
        assertNull(next.findViewById(R.id.caption_layout).getAnimation());
        pager.setCurrentItem(2, false);
        settle();
        assertFalse(captionShown(page(activity, gallery, 2)));
        shadowOf(activity).clickMenuItem(R.id.captions);
        assertTrue(captionShown(page(activity, gallery, 2)));
        shadowOf(activity).clickMenuItem(R.id.captions);

        activity = controller.recreate().get();
        settle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(captionShown(page(activity, gallery, 2)));
        shadowOf(activity).clickMenuItem(R.id.captions);
        assertTrue(captionShown(page(activity, gallery, 2)));
    }

    @Test public void gallery1CaptionsToggleAndSurviveRotation() throws Exception { captionsToggleAndSurviveRotation(G1); }
    @Test public void gallery2CaptionsToggleAndSurviveRotation() throws Exception { captionsToggleAndSurviveRotation(G2); }

    private static byte[] asset(String gallery, int index) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(
                gallery + "/gallery_685658_633959_" + gallery.substring(7) + "/" + array(gallery, "files")[index])) {
            return in.readAllBytes();
        }
    }

    // The ATTACH_DATA chooser last started, with the MediaStore uri it offers
    private static Uri offered(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        return setAs.getData();
    }

    private static void longPressWallpaper(Activity activity, String gallery, int index) throws Exception {
        assertTrue(page(activity, gallery, index).findViewById(R.id.photo).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    private void setsWallpaperWithPermission(String gallery) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        Activity activity = start(gallery).get();
        File first = new File(dir, "wallpaper.jpg"), second = new File(dir, "wallpaper1.jpg");
        // The first export is already in MediaStore (as row 1); the second is added
        media.paths.add(first.getAbsolutePath());

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(asset(gallery, 0), Files.readAllBytes(first.toPath()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), offered(activity));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        longPressWallpaper(activity, gallery, 1);
        assertArrayEquals(asset(gallery, 1), Files.readAllBytes(second.toPath()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), offered(activity));
        assertEquals(second.getAbsolutePath(), media.paths.get(1));

        // Nothing takes the chooser: WallpaperManager sets the photo, the toast follows the change
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(asset(gallery, 1), Wallpapers.wallpaper);
        assertNull(ShadowToast.getLatestToast());
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        settle();
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void gallery1SetsWallpaperWithPermission() throws Exception { setsWallpaperWithPermission(G1); }
    @Test public void gallery2SetsWallpaperWithPermission() throws Exception { setsWallpaperWithPermission(G2); }

    private static void answer(Activity activity, int result) {
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(WRITE);
        shadowOf(activity).getNextStartedActivity();
        ((android.support.v4.app.FragmentActivity) activity).onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {result});
    }

    private void asksForPermission(String gallery) throws Exception {
        Activity activity = start(gallery).get();
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dir.exists());

        // Refused before: the rationale comes first, its OK asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        longPressWallpaper(activity, gallery, 0);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        offered(activity);
        assertTrue(new File(dir, "wallpaper.jpg").exists());
    }

    @Test public void gallery1AsksForPermission() throws Exception { asksForPermission(G1); }
    @Test public void gallery2AsksForPermission() throws Exception { asksForPermission(G2); }

    @Test
    public void exportTakesTheNextFreeNumberAndCopiesThePhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "wallpaper.jpg").toPath(), new byte[] {1});
        Files.write(new File(dir, "wallpaper2.jpg").toPath(), new byte[] {2});
        Activity activity = start(G2).get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(asset(G2, 2), Files.readAllBytes(new File(dir, "wallpaper1.jpg").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(dir, "wallpaper2.jpg").toPath()));
        assertEquals(new File(dir, "wallpaper1.jpg").getAbsolutePath(), media.paths.get(0));
    }

    private static int[] measure(String dimension, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_dimension, dimension).build());
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        drawable.setTargetDensity(160);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresByWidthHeightOrBoth() {
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        assertArrayEquals(new int[] {400, 200}, measure("width", MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), atMost));
        assertArrayEquals(new int[] {600, 300}, measure("height", atMost, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)));
        assertArrayEquals(new int[] {400, 200}, measure("width|height",
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST)));
    }
}
