/*
 * Shows a fixed set of bundled photos in a swipeable pager, with optional captions, setting a
 * photo as wallpaper, and sharing. Photo file names, titles and captions come from three parallel
 * string arrays, and each file name is resolved under one asset folder by getPhotoPath and
 * PhotoPagerAdapter.getItem. A wallpaper request goes through a storage-permission check, then
 * exportPhoto copies the asset to public storage and setWallpaper hands it to a "set as" chooser,
 * falling back to WallpaperManager. The captionsShown flag is shared by the pager callbacks, the
 * options menu and the saved instance state, and is pushed into live fragments through
 * refreshFragment and the adapter's weak references.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery108489 extends AndromoActivity implements
        ViewPager.OnPageChangeListener {

    // Activity helper instance for detecting whether the parent activity is
    // reachable
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    int defaultIndex = -1;
    /**
     * Whether the caller's intent holds an index_position extra; while it is false the pager opens
     * on its first page.
     */
    private boolean hasStartIndex = false;

    /**
     * Assigned in onCreate; every method that uses adapter or pager assumes onCreate has already
     * run.
     */
    PhotoPagerAdapter adapter;

    PhotoViewPager pager;

    /**
     * Computed once per instance; it decides whether the wallpaper menu entries exist and whether
     * setWallpaper does anything.
     */
    private boolean canSetWallpaper = !DeviceFeatures.isWallpaperRestricted();
    private boolean canShare = false;
    /**
     * Caption visibility for a fresh launch; when false, onCreateOptionsMenu also removes the
     * captions toggle.
     */
    private boolean defaultCaptionState = true;

    /**
     * One receiver object is kept so that unregisterReceiver in onDestroy gets the same instance
     * that onCreate registered.
     */
    private final BroadcastReceiver wallpaperReceiver =
            new WallpaperReceiver();
    /**
     * Set only just before a direct WallpaperManager.setStream call, so the receiver shows its
     * success toast only for wallpapers this activity set itself.
     */
    private boolean wallpaperChangePending = false;

    /**
     * Set to 2 in checkPermissionThenSetWallpaper, which is the request code
     * onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;

    /**
     * Current caption visibility; it is restored from "CaptionState", flipped by the captions menu
     * item, and passed to every fragment the adapter creates.
     */
    private boolean captionsShown = defaultCaptionState;

    private AdManager adManager = null;

    private Uri exportPhoto(int position, boolean forWallpaper) {
        Uri fileUri = null;

        String assetPath = getPhotoPath(position);
        // An empty path is what getPhotoPath returns for an out-of-range index, so nothing is
        // exported in that case.
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension runs from the last dot, for example "sunset.png" gives ".png".
                String fileExtension =
                        fileName.substring(fileName.lastIndexOf("."));

                // A wallpaper copy keeps the photo's extension but gets the base name "wallpaper";
                // a normal export keeps the original name and falls back to "image.jpg" only when
                // the name is empty.
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension =
                                fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File targetDir;
                // From API 8 the public Pictures directory is asked for directly; before that the
                // same path is built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDir =
                            new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), File.separator + "Juriti Pupu Canto"
                            );
                } else {
                    targetDir =
                            new File(Environment.getExternalStorageDirectory() +
                                    File.separator +
                                    "Pictures" +
                                    File.separator +
                                    "Juriti Pupu Canto"
                            );
                }

                // The folder is created on demand so the FileOutputStream in copyAssetToFile has
                // an existing parent.
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                String uniqueFileUriString = targetDir.getAbsolutePath();
                if (uniqueFileUriString != null) {
                    // Picks a name that does not collide with an earlier export, so repeated
                    // exports never overwrite each other.
                    uniqueFileUriString =
                            uniqueFileUri(uniqueFileUriString, fileName,
                                    fileExtension
                            );
                }

                if (uniqueFileUriString != null) {
                    fileUri = Uri.parse(uniqueFileUriString);
                }

                // Copy the file
                File targetFile = null;
                if (fileUri != null) {
                    targetFile = new File(fileUri.getPath());
                }

                if (targetFile != null) {
                    try {
                        // After the copy, the media-scan broadcast asks the system to index the
                        // new file, which is the MediaStore row setWallpaper later looks up by
                        // path.
                        copyAssetToFile(getResources().getAssets()
                                .openFd(assetPath), targetFile
                        );

                        // Notify anything else listening for changes
                        sendBroadcast(new Intent(
                                "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                fileUri
                        ));
                    } catch (IOException e) {
                        // A failed copy is only logged; the caller still receives fileUri.
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileUri;
    }

    private static String uniqueFileUri(String targetFolder, String baseName,
                                        String fileExtension) {
        String fileName = baseName + fileExtension;
        File targetFile = new File(targetFolder, fileName);
        int index = 0;

        while (targetFile.exists()) {
            index++;
            fileName = baseName + index + fileExtension;
            targetFile = new File(targetFolder, fileName);
        }

        // The result is a URI string, not a plain path, so callers parse it and take getPath to
        // get back to the file.
        return "file://" + targetFolder + File.separator + fileName;
    }

    /**
     * Sets the current pager page as wallpaper right away if write-storage permission is held;
     * otherwise it asks for the permission and lets onRequestPermissionsResult continue.
     */
    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is deferred until the
            // user confirms a dialog; otherwise it is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // Show an explanation to the user *asynchronously* -- don't
                // block
                // this thread waiting for the user's response! After the
                // user
                // sees the explanation, try again to request the
                // permission.

                String alertMessage =
                        getString(R.string.file_save_permission_request);

                // Display an AlertDialog with a textual explanation for why
                // the permission is needed.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button re-requests the permission; cancelling
                                // ends the flow with no wallpaper change.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery108489.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                // The same listener is attached to both the ok and cancel labels and tells the
                // buttons apart by its which argument.
                android.support.v7.app.AlertDialog alertDialog =
                        new android.support.v7.app.AlertDialog.Builder(this).setMessage(alertMessage)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener).create();

                alertDialog.show();
            } else {
                // Request the permission. The result will be received in
                // this Activity's onRequestPermissionsResult()
                // method. If the request is granted, we can continue with
                // the operation but if it's denied we'll just fail
                // gracefully.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2
                );
            }
        } else {
            // Permission was already granted
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Applies a caption state to the fragment at fragmentIndex; instantiateItem returns the
     * adapter's fragment for that position, creating it if needed.
     */
    private void refreshFragment(int fragmentIndex, boolean captionState,
                                 boolean animate) {
        // The bounds check lets callers pass neighbours freely: with 5 photos, a call for index 5
        // from the last page is simply skipped.
        if (fragmentIndex >= 0 && fragmentIndex < adapter.getCount()) {
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) adapter.instantiateItem(pager,
                            fragmentIndex);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionState, animate);
            }
        }
    }

    /**
     * Listens for WALLPAPER_CHANGED and confirms success only when wallpaperChangePending is set,
     * clearing it so one change yields one toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG
                ).show();
                wallpaperChangePending = false;
            }
        }
    }

    // Copies an asset file to the file system.
    //
    // @param assetFd The AssetFileDescriptor of the file to copy.
    // @param targetFile The File object to write to.
    private static void copyAssetToFile(AssetFileDescriptor assetFd,
                                        File targetFile) throws IOException {
        final int bufferSize = 8192;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(assetFd.createInputStream());
            outputStream =
                    new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            // read returns -1 at end of stream; only the bytesRead bytes of each pass are written,
            // so a short last block is not padded.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in finally, so the asset and target file are released on
            // success and on failure; a close error is logged and rethrown.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Refreshes both the page at position and the following one, without animation, so a page
     * sliding into view already shows the current caption state.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    /**
     * Resets pager.pendingView, then refreshes only the page at position.
     */
    @Override
    public final void onPageSelected(int position) {
        pager.pendingView = null;
        refreshFragment(position, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Builds one PhotoViewerFragment per photo and records each live fragment so the captions
     * toggle can reach pages that are not current.
     */
    public final class PhotoPagerAdapter
            extends FragmentStatePagerAdapter {
        /**
         * Keyed by pager position; weak references let fragments be reclaimed after the pager
         * drops them, and a cleared reference just returns null later.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs =
                new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The count is the length of the file-name array, read from resources on each call.
            return getResources().getStringArray(R.array.Gallery108489_photo_files)
                    .length;
        }

        @Override
        public final Fragment getItem(int i) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] assetFiles =
                        resources.getStringArray(R.array.Gallery108489_photo_files);
                String[] assetTitles =
                        resources.getStringArray(R.array.Gallery108489_photo_titles);
                String[] assetCaptions =
                        resources.getStringArray(R.array.Gallery108489_photo_captions);

                // Index i is used on all three arrays, so the titles and captions arrays need at
                // least as many entries as the file array.
                if (assetFiles != null && assetTitles != null &&
                        assetCaptions != null) {
                    // Uses the same asset folder prefix as getPhotoPath, so the fragment and the
                    // export/share code point at the same asset.
                    fragment =
                            PhotoViewerFragment.newInstance("Gallery108489/gallery_685658_633959_108489/" + assetFiles[i],
                                    assetTitles[i], assetCaptions[i],
                                    captionsShown, adManager
                            );
                }
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(android.view.ViewGroup container,
                                            int position) {
            // The older reference for this position is cleared before it is replaced, so the map
            // holds at most one reference per position.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                WeakReference<Fragment> weakRef;
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }

                weakRef = new WeakReference<>(fragment);
                fragmentRefs.put(position, weakRef);
            }

            return obj;
        }

        @Override
        public final void destroyItem(android.view.ViewGroup container,
                                      int position, Object object) {
            // The cleared reference stays in the map; its get returns null and the captions loop
            // in onOptionsItemSelected skips it.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> weakRef;
            weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND for the photo at tabIndex, or null when sharing is
     * off or the index has no path.
     */
    private Intent createShareIntent(int tabIndex) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);

            if (canShare) {
                // Set the media type and path and add them to the share intent
                shareIntent.setType("image/jpeg");

                String imgPath = getPhotoPath(tabIndex);
                if (imgPath != "") {
                    Uri providedImageUri =
                            Uri.parse("content://com.drarorix.jeff.Juriti.Pupu.Canto.provider.FileAssetProvider/"
                                    + imgPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            providedImageUri
                    );
                } else {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Maps an index to its asset path, for example index 0 with entry "a.jpg" gives the folder
     * prefix plus "a.jpg"; an out-of-range index or empty entry gives "".
     */
    private String getPhotoPath(int photoIndex) {
        String outPath = "";
        String[] fileArray = getResources().getStringArray(R.array.Gallery108489_photo_files);

        if ((photoIndex >= 0 && photoIndex < fileArray.length) &&
                !"".equals(fileArray[photoIndex])) {
            outPath = "Gallery108489/gallery_685658_633959_108489/" + fileArray[photoIndex];
        }

        return outPath;
    }

    /**
     * Sets the photo at imgIndex as wallpaper. Where a "set as" flow is available it goes through
     * an exported file and a chooser; otherwise, or when the chooser finds no activity, it writes
     * the asset straight to WallpaperManager.
     */
    private void setWallpaper(int imgIndex) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.supportsSetAs()) {
                if (canSetWallpaper) {
                    String wallpaperAssetPath = getPhotoPath(imgIndex);
                    if (wallpaperAssetPath != "") {
                        // Passing canSetWallpaper as forWallpaper makes the exported copy use the
                        // "wallpaper" base name.
                        Uri wallpaperUri = exportPhoto(imgIndex,
                                canSetWallpaper
                        );
                        File wallpaperFile = new File(wallpaperUri.getPath());

                        String path = wallpaperFile.getAbsolutePath();
                        // Looks for an existing MediaStore row whose _data column equals the
                        // exported file's absolute path, to reuse its content URI.
                        Cursor cursor =
                                getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[]{"_id"}, "_data=? ",
                                        new String[]{path}, null
                                );

                        Uri wallpaperImageUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int nIdColumn =
                                    cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int nId = cursor.getInt(nIdColumn);
                            wallpaperImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(nId));
                        } else if (wallpaperFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put("_data", path);

                            wallpaperImageUri =
                                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            values
                                    );
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (wallpaperImageUri != null) {
                            // ATTACH_DATA with read and write grants lets the chosen app open the
                            // MediaStore URI; the chooser is started in a new task.
                            Intent setAsIntent =
                                    new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(wallpaperImageUri,
                                    "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            );
                            String title =
                                    getString(R.string.set_as_chooser_title);
                            Intent chooserIntent =
                                    Intent.createChooser(setAsIntent, title);
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // With no activity for the chooser, WallpaperCompat's fallback is
                                // preferred; only without one is the asset streamed to
                                // WallpaperManager here.
                                if (WallpaperCompat.hasFallback()) {
                                    WallpaperCompat.launchFallback(this);
                                } else {
                                    try {
                                        if (wallpaperAssetPath != "") {
                                            try (InputStream wallpaperInputStream =
                                                         getResources().getAssets()
                                                                 .open(wallpaperAssetPath)) {
                                                // The flag is raised before setStream because the
                                                // WALLPAPER_CHANGED broadcast can arrive once the
                                                // call completes; it is lowered if opening or setting
                                                // fails.
                                                wallpaperChangePending = true;
                                                WallpaperManager.getInstance(this)
                                                        .setStream(wallpaperInputStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                wallpaperChangePending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        }
                                    } catch (NullPointerException npe2) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Path for devices below API 9 without "set as" support: the asset stream goes
                // straight to WallpaperManager with no file export.
                String wallpaperAssetPath = getPhotoPath(imgIndex);
                if (wallpaperAssetPath != "") {
                    try (InputStream wallpaperInputStream =
                                 getResources().getAssets()
                                         .open(wallpaperAssetPath)) {
                        wallpaperChangePending = true;
                        WallpaperManager.getInstance(this)
                                .setStream(wallpaperInputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperChangePending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the context menu by group id: 1 is wallpaper and 3 is share, as added in
     * onCreateContextMenu; group 2 has no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handleResult = true;
        int photoIndex = pager.getCurrentItem();

        // A current item of -1 leaves the menu item to the superclass.
        if (photoIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;

        switch (item.getGroupId()) {
            case 1:
                if (canSetWallpaper) {
                    checkPermissionThenSetWallpaper();
                }
                break;
            case 2:
                // No assign behaviour defined
                break;
            case 3:
                if (canShare) {
                    shareIntent = createShareIntent(photoIndex);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                handleResult = super.onContextItemSelected(item);
        }

        return handleResult;
    }

    /**
     * Restores caption state before the adapter is built so the first fragments are created with
     * the right setting, registers the wallpaper receiver and wires the pager to this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery108489_activity_title);

        if (savedInstanceState != null) {
            // A saved state without "CaptionState" falls back to showing captions.
            captionsShown = savedInstanceState.getBoolean("CaptionState",
                    true);
        } else {
            captionsShown = defaultCaptionState;
        }

        adManager = AdManager.getInstance(this);

        // Create a broadcast receiver
        IntentFilter wallpaperFilter =
                new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager =
                (PhotoViewPager) findViewById(R.id.pager);
        // The 16dp page gap is converted to pixels for the current density, for example 32px at
        // density 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        // This activity receives the pager's page callbacks, which keep neighbouring pages'
        // captions in sync.
        pager.setOnPageChangeListener(this);

        // The start index comes from the index_position extra; -1, or a missing extra, keeps the
        // pager on page 0.
        hasStartIndex = getIntent().hasExtra("index_position");
        if (hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            int startIndex = -1;
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }

            if (startIndex != -1) {
                pager.setCurrentItem(startIndex, false);
            }
        }

        // Loads the content ad into the layout slot once the views exist.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    /**
     * Group ids 1 and 3 used here must match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the shared photo menu, removes entries this gallery does not support, and adds a
     * share action when sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!defaultCaptionState) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            // The share item uses id R.id.share, which onOptionsItemSelected handles.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share
            );
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with registerReceiver in onCreate; the receiver is kept registered for the whole
        // life of the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Handles the captions toggle, wallpaper and share items; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.captions:
                // The new value is stored before the fragments are refreshed, so pages created
                // later by getItem also use it.
                captionsShown = !captionsShown;

                // Cycle through the fragments so they reflect the new
                // choice.
                // Always animate the action for the current fragment.
                int selectedIndex = pager.getCurrentItem();
                // The current page changes with animation; all other live pages are updated
                // without animation in the loop below.
                refreshFragment(selectedIndex, captionsShown, true);
                for (int i = 0; i < adapter.getCount(); i++) {
                    int index = i;
                    Fragment storedFragment = null;
                    // Only fragments still held through the adapter's weak references are updated;
                    // pages not created yet get the new state when the adapter builds them.
                    WeakReference<Fragment> weakRef = adapter.fragmentRefs.get(index);
                    if (weakRef != null) {
                        storedFragment = weakRef.get();
                    }
                    PhotoViewerFragment fragment =
                            (PhotoViewerFragment) storedFragment;
                    if (index != selectedIndex && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkPermissionThenSetWallpaper();
                return true;
            case R.id.share:
                int photoIndex = pager.getCurrentItem();
                // Shares the photo on the page currently shown.
                startActivity(createShareIntent(photoIndex));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request code 2 comes from checkPermissionThenSetWallpaper; a grant sets the current page as
     * wallpaper, and a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If the request was cancelled, the result arrays are
                // empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults
                );
                break;
        }
    }

    /**
     * Reads "CaptionState" before the superclass restores the views, with true as the default,
     * matching onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsShown =
                    savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves captionsShown under "CaptionState", the key read by onCreate and
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Swaps each unpinned detail style for its pinned variant and leaves any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();

        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and "material" to the shared static helper to decide whether the
        // parent can be navigated to.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery108489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The parent class names come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
