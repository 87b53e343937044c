/*
 * Shows a swipeable gallery of photos bundled as app assets, with options to toggle captions, set
 * the current photo as wallpaper and share it. The pager adapter builds one PhotoViewerFragment
 * per entry of the photo file array and keeps weak references to those fragments. Page callbacks
 * and the options menu push the shared captionsVisible flag into the fragments through those
 * references. A wallpaper request goes through ensureStoragePermission and then applyAsWallpaper.
 * applyAsWallpaper copies the asset to the public Pictures directory with saveToPictures, gives it
 * a MediaStore Uri and offers it to other apps. A receiver registered in onCreate and unregistered
 * in onDestroy shows a toast for a wallpaper change only while wallpaperSetPending is set.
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class Gallery108490 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * This adapter manages and provides access to the fragments containing the individual
	 * photo images to be displayed.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps each page position to the last fragment instantiated for it. Weak references let
		 * FragmentStatePagerAdapter discard fragments without this map keeping them alive, so
		 * get() on an entry may return null and must be checked, as onOptionsItemSelected does.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs =
				new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The superclass removes the fragment first. Afterwards the weak reference is cleared
			// but its map entry is kept, so a later lookup finds a reference whose get() is null
			// rather than a missing key.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> weakRef = fragmentRefs.get(position);
			if (weakRef != null) {
				weakRef.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count always follows the file array. getItem indexes the title and caption
			// arrays with the same position, so those arrays must be at least as long or getItem
			// throws ArrayIndexOutOfBoundsException.
			return getResources().getStringArray(R.array.Gallery108490_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources != null) {
				String[] fileArray = resources.getStringArray(R.array.Gallery108490_photo_files);
				String[] titleArray = resources.getStringArray(R.array.Gallery108490_photo_titles);
				String[] captionArray = resources.getStringArray(R.array.Gallery108490_photo_captions);
				if (fileArray != null && titleArray != null && captionArray != null) {
					// The asset path is the fixed gallery folder plus the file name, so a file
					// a.jpg becomes Gallery108490/gallery_685658_633959_108490/a.jpg. The current
					// captionsVisible value is handed to each new fragment, so pages created later
					// match the last toggle.
					return PhotoViewerFragment.newInstance(
							"Gallery108490/gallery_685658_633959_108490/" + fileArray[position],
							titleArray[position], captionArray[position],
							captionsVisible, adManager);
				}
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Save a weak reference to the fragment so we can access its view state when needed
			Object object = super.instantiateItem(container, position);
			// super.instantiateItem returns the fragment already held for this position, or builds
			// one through getItem, so updateFragmentState can call this repeatedly. Each call
			// replaces the stored weak reference with the current instance.
			if (object != null) {
				// The cast holds because getItem only creates PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> weakRef = fragmentRefs.get(position);
				if (weakRef != null) {
					weakRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}	
	}
	
	/**
	 * Defines the code to execute when a broadcast intent is received relating to 
	 * the "set wallpaper" operation.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter in onCreate admits any wallpaper change, so the toast appears only when
			// this activity set wallpaperSetPending beforehand. Resetting the flag stops a later
			// broadcast from repeating it.
			if (wallpaperSetPending) {
				Toast.makeText(
						context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG)
				.show();
				wallpaperSetPending = false;
			}
		}
	}
	
	/** Helper class for parent activity-related functionality */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/** Pager used to navigate photos */
	PhotoViewPager photoPager;
	
	/** Adapter used by the photo pager */
	PhotoPagerAdapter pagerAdapter;

	/** The initial position of the <code>ViewPager</code> on first load */
	int currentPosition = -1;
	
	/** Whether or not a start index was passed in by a caller Intent */
	private boolean hasStartIndex = false;

	/** Whether or not the photo wallpaper feature is available for current device/version */
	private boolean wallpaperAvailable = !DeviceFeatures.isWallpaperRestricted();

	/** Whether or not the photo sharing feature is available for current device/version */
	private boolean shareAvailable = false;

	/** Whether or not photo captions are allowed in this activity */
	private boolean captionsAllowed = true;

	/** Broadcast receiver to handle setting of wallpaper */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

	/** Whether or not setting of wallpaper is pending */
	private boolean wallpaperSetPending = false;
	
	/** Current display state of captions */
	private boolean captionsVisible = captionsAllowed;
	
	/** Ad manager handed to each photo page */
	private AdManager adManager = null;

	/*
	 * Saves a photo to a file in external storage and asks the media scanner
	 * to pick it up, returning the Uri of the new File (null if the photo
	 * has no asset path).
	 */
	private Uri saveToPictures(int position, boolean isForWallpaper) {
		String assetPath;
		Uri assetUri;
		// getPhotoAssetPath returns the empty string for an out-of-range position or a blank
		// entry, which leads to the null return at the end.
		assetPath = getPhotoAssetPath(position);
		if (assetPath != "") {
			assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				String fileName = null;
				String fileExtension = null;
				String assetFileName = "";
				
				// Determine the name that the file will be saved as,
				// following the filename from the originating file
				assetFileName = assetUri.getLastPathSegment();
				// The extension runs from the last dot of the last path segment and includes the
				// dot, so photo.png gives .png. The branches below recompute it together with the
				// base name.
				fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
				// Wallpaper copies use the base name wallpaper with the source extension, so
				// repeated saves of a png become wallpaper.png, wallpaper1.png and so on after
				// buildUniqueFileUri.
				if (isForWallpaper) {
					if (assetFileName != null && !"".equals(assetFileName)) {
						fileName = "wallpaper"; //$NON-NLS-1$
						fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
					}
					else {
						fileName = "wallpaper"; //$NON-NLS-1$
						fileExtension = ".jpg";
					}
				}
				else {
					if (assetFileName != null && !"".equals(assetFileName)) {
						fileName = assetFileName;
						fileExtension = assetFileName.substring(assetFileName.lastIndexOf("."));
					}
					else {
						fileName = "image";
						fileExtension = ".jpg";
					}
				}
				
				// Determine the name of the directory used to save photos
				File storageDir = null;
				// On API 8 and later the platform supplies the public Pictures directory. Older
				// versions build the same Pictures/Juriti Pupu Canto path under the external
				// storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					storageDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Juriti Pupu Canto");
				}
				else {
					storageDir = new File(Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator + "Juriti Pupu Canto"); //$NON-NLS-1$
				}

				// Make sure the directory exists before we try to save into it
				if (!storageDir.exists()) {
					// mkdirs also creates missing parents. If it fails, opening the destination in
					// copyAssetToFile throws an IOException, which is caught below.
					storageDir.mkdirs();
				}
				
				// Determine the name of the final file.
				// First append the extension to the file name,
				// then insert a number before it to avoid collisions if necessary
				String storageDirStr = storageDir.getAbsolutePath();
				if (storageDirStr != null) {
					storageDirStr = buildUniqueFileUri(storageDirStr, fileName, fileExtension);
				}
				
				// Resolve the destination file from the unique file Uri
				File destinationFile = null;
				Uri destinationUri = null;
				if (storageDirStr != null) {
					destinationUri = Uri.parse(storageDirStr);
					if (destinationUri != null) {
						destinationFile = new File(destinationUri.getPath());
					}
				}
				
				// Copy the asset into the destination file and have it scanned
				if (destinationFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the APK. A
						// compressed asset makes it throw, which lands in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(assetPath),
								destinationFile);
							// The scan request is asynchronous, so applyAsWallpaper still queries
							// the MediaStore itself and inserts the file when no entry exists yet.
							Intent mediaScanIntent =
									new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											destinationUri);
							sendBroadcast(mediaScanIntent);
							
						return destinationUri;
					} catch (IOException e) {
						e.printStackTrace();
						// The destination Uri is returned even after a failed copy. In
						// applyAsWallpaper, the MediaStore lookup and the exists check decide
						// whether it is used.
						return destinationUri;
					}
				}
				else {
					return destinationUri;
				}
			}
		}
		return null;
	}
	
	/*
	 * Given a filename and extension, make a file name that is unique in the target directory.
	 * This will insert a "1", "2", etc. before the extension until it is unique.
	 */
	private static String buildUniqueFileUri(String dir, String filename, String extension) {
		// The first candidate has no number. After that i counts up from 1, so with photo.jpg and
		// photo1.jpg present the loop stops at photo2.jpg.
		String uniqueFilename = filename + extension;
		File uniqueFile = new File(dir, uniqueFilename);
		int i = 0;
		while (uniqueFile.exists()) {
			i++;
			uniqueFilename = filename + i + extension;
			uniqueFile = new File(dir, uniqueFilename);
		}
		return "file://" + dir + File.separator + uniqueFilename; //$NON-NLS-1$
	}
	
	/*
	 * Set to 2 in ensureStoragePermission, which is the request code
	 * onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;
	/**
	 * Request code 2 matches the case in onRequestPermissionsResult, which calls applyAsWallpaper
	 * once the grant arrives. When the permission is already held, the wallpaper is applied at
	 * once.
	 */
	private void ensureStoragePermission() {
		String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
		permissionRequestCode = 2;
		if ((android.support.v4.content.ContextCompat.checkSelfPermission(
				this, permissions[0]) != PackageManager.PERMISSION_GRANTED)) {
			// shouldShowRequestPermissionRationale is true after the user has denied the request
			// before. In that case an explanation dialog comes first, and its OK button issues the
			// same request as the direct branch.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
				// Inform the user that the permission is needed and give them
				// the option to proceed with the request after an explanation
				String alertMessage = getString(R.string.file_save_permission_request);
				// One listener serves both buttons and switches on the button id. Cancelling
				// leaves the wallpaper unset with no further callback.
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery108490.this,
										new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								// Do nothing, just exit the dialog
								break;
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(alertMessage)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.create()
						.show();
			} else {
				// Just proceed with the request without explanation
				ActivityCompat.requestPermissions(this, permissions, 2);
			}
		}
		else {
			applyAsWallpaper(photoPager.getCurrentItem());
		}
	}
	
	/**
	 * Updates all the internal state needed by the <code>PhotoViewerFragment</code>
	 * at the given position in the pager adapter.
	 * @param position The index into the pager adapter's collection of <code>PhotoViewerFragment</code>.
	 * @param newFragmentCaptionState true if the fragment's caption needs to be shown, false otherwise.
	 * @param withAnimation True if state is animated on change, false otherwise.
	 */
	private void updateFragmentState(int position, boolean newFragmentCaptionState, boolean withAnimation) {
		// Positions outside 0 to count-1 are ignored, which lets callers pass position + 1 from
		// the last page without their own check.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// instantiateItem is used here as a lookup. It returns the fragment already held for
			// the position, or creates one through getItem, and it refreshes the weak reference in
			// fragmentRefs.
			PhotoViewerFragment currentFragment =
					(PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
			if (currentFragment != null) {
				currentFragment.setCaptionsVisible(newFragmentCaptionState, withAnimation);
			} 
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, both the page at position and the one after it can be on screen,
		// so both get the current caption state without animation. On the last page, position + 1
		// is dropped by the range check.
		updateFragmentState(position, captionsVisible, false);
		updateFragmentState(position + 1, captionsVisible, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageSelected(int position) {
		// Once the page has been selected, clear the pager's pending reference
		photoPager.pendingView = null;
		
		// Update the caption state for the selected item in the gallery
		updateFragmentState(position, captionsVisible, false);
	}
	
	/*
	 * Saves the file at the given asset descriptor to an external file destination,
	 * using Java file streams (may be slow depending on the size of the file).
	 */
	private static void copyAssetToFile(AssetFileDescriptor srcAssetFd, File destFile)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Create the input stream
			byte[] buffer = new byte[8 * 1024]; // 8k buffer
			in = new BufferedInputStream(srcAssetFd.createInputStream());
			
			// Create the output stream
			out = new BufferedOutputStream(new FileOutputStream(destFile));

			// Copy the file
			int len;
			// read may fill less than the 8 KB buffer, so only len bytes are written each pass,
			// and -1 ends the copy.
			while((len = in.read(buffer)) != -1){
			  out.write(buffer, 0, len);
			}
		}
		catch(IOException ex){
			ex.printStackTrace();
			// The exception is rethrown after logging, so saveToPictures still sees the failure.
			throw ex;
		}
		finally{
			// Both streams are closed here on every path. Closing out also flushes the
			// BufferedOutputStream, so the last partial buffer reaches the file only at this
			// point.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e){
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery108490_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are mapped to their pinned variants, so
		// DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage. Any other style
		// id from the superclass passes through unchanged.
		int detailOverridesResId = super.getDetailOverridesResId();
		switch (detailOverridesResId) {
			case R.style.DetailOverrides_UnpinnedNoImage:
				return R.style.DetailOverrides_PinnedNoImage;
				
			case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
				return R.style.DetailOverrides_PinnedWithBackgroundImage;
				
			default:
				return detailOverridesResId;
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/*
	 * Creates and returns an intent chooser containing apps that can be used to
	 * share the target asset. If sharing is unavailable or the asset has no path,
	 * returns null
	 */
	private Intent createShareIntent(int position) {
		if (shareAvailable) {
			Intent shareIntent = null;
			if (shareAvailable) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				// The MIME type is always image/jpeg, whatever the asset's extension.
				shareIntent.setType("image/jpeg"); //$NON-NLS-1$
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					// The stream is a content Uri made of a provider authority followed by the
					// asset path, so receiving apps read the asset through that provider rather
					// than from a file.
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse(
									"content://com.example.Juriti.Pupu.Canto.provider.FileAssetProvider/" //$NON-NLS-1$
									+ assetPath));
				}
				else {
					shareIntent = null;
				}
			}
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/*
	 * Returns the asset path for the photo to be displayed at the specified position
	 * in the list of resources
	 */
	private String getPhotoAssetPath(int position) {
		String[] resourceArray = getResources().getStringArray(R.array.Gallery108490_photo_files);
		// Out-of-range positions, including -1 from an empty pager, yield the empty string, which
		// callers treat as no photo.
		if (position >= 0 && position < resourceArray.length) {
			if (!"".equals(resourceArray[position])) {
				// This uses the same folder prefix as getItem, so display, save and share all
				// resolve the same asset.
				return "Gallery108490/gallery_685658_633959_108490/"
						+ resourceArray[position]; //$NON-NLS-1$
			}
		}
		return "";
	}

	/*
	 * Attempts to set the currently displayed photo as the wallpaper.
	 * Below API 9 (unless the device supports the chooser path) the asset stream
	 * is set directly; otherwise the photo is saved to external storage, registered
	 * with the MediaStore and offered to apps that can use it.
	 */
	@SuppressWarnings("deprecation")
	private void applyAsWallpaper(int position) {
		if (wallpaperAvailable) {

			// Set the wallpaper directly using the stream available from
			// the assets. This is the way things are done before API 9
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperCompat.supportsSetAs())
					{
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try (InputStream is = getResources().getAssets().open(assetPath)) {
						// The flag is set before setStream so that the wallpaper-changed broadcast
						// that follows shows the success toast. On IOException it is reset, so a
						// later unrelated change shows nothing.
						wallpaperSetPending = true;
						WallpaperManager.getInstance(this).setStream(is);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG)
						.show();
					}
				}
			}
			else if (wallpaperAvailable) {
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					
					// Save the wallpaper to a publicly accessible location
					Uri wallpaperUri = saveToPictures(position, wallpaperAvailable);

					// Check if the image actually exists in external storage
					// and insert it into MediaStore if it is not already
					File imageFile = new File(wallpaperUri.getPath());
					Uri image = null;
					
					// Check if the URI already exists in the database
					String filePath = imageFile.getAbsolutePath();
					// The query matches the DATA column against the absolute path, so a file
					// already indexed, for example by the scan from saveToPictures, reuses its row
					// instead of getting a duplicate.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePath }, null);
					
					// If the file is already in the MediaStore, use its current entry
					if (cursor != null && cursor.moveToFirst()) {
						// The row id is appended to the images content Uri to form the item Uri,
						// so id 42 gives EXTERNAL_CONTENT_URI/42.
						int id = cursor
								.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						image = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					}
					// If it is not in the MediaStore yet but exists on disk,
					// insert it into MediaStore
					else if (imageFile.exists()) {
						// Only the DATA path is supplied. insert returns the new row's Uri, or
						// null, and with null no chooser is shown.
						ContentValues imageData = new ContentValues();
						imageData.put(MediaStore.Images.Media.DATA, filePath);
						image = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								imageData);
					}
					if (cursor != null) {
						cursor.close();
					}
						
					// If the Uri of the image is available, offer it to apps that can use it
					if (image != null) {
						// ACTION_ATTACH_DATA lets the user pick any app that accepts an image to
						// attach, wallpaper pickers included. The read and write grants let that
						// app open the MediaStore Uri.
						Intent setWallpaper = new Intent(Intent.ACTION_ATTACH_DATA);
						setWallpaper.setDataAndType(image, "image/*"); //$NON-NLS-1$
						setWallpaper.putExtra("mimeType", "image/*"); //$NON-NLS-1$
						setWallpaper.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(setWallpaper,
								getString(R.string.set_as_chooser_title));
						// FLAG_ACTIVITY_NEW_TASK starts the chosen app in its own task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();

						// Start an external activity to allow the user to select where to set
						// the wallpaper from among 1 or more apps
						try {
							startActivity(chooser);
						}
						// Fall back to the old method if no apps are found to support the Intent
						catch (ActivityNotFoundException e) {
							
							// When no app handles the chooser, a handler from WallpaperCompat is
							// preferred. Otherwise the asset stream is set directly, with the same
							// pending-flag handling as the pre-API 9 branch.
							if (WallpaperCompat.hasFallback()) {
								WallpaperCompat.launchFallback(this);
							}
							else {
								try {
									if (assetPath != "") {
										try (InputStream is = getResources().getAssets().open(assetPath)) {
											wallpaperSetPending = true;
											WallpaperManager.getInstance(this).setStream(is);
											getActivityTitleForAnalytics();
										} catch (IOException ioe) {
											wallpaperSetPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG)
											.show();
										}
									}
								} catch (NullPointerException npe) {
									// Give up silently
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context item is added with id 0, so only the group id tells entries apart: group 1
		// is wallpaper and group 3 is share, as added in onCreateContextMenu.
		int position = photoPager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // Wallpaper
					if (wallpaperAvailable) {
						ensureStoragePermission();
					}
					return true;
	
				case 2: // Save
					return true;
	
				case 3: // Share
					if (shareAvailable) {
						Intent chooser = createShareIntent(position);
						if (chooser != null) {
							startActivity(chooser);
						}
					}
					return true;
	
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery108490_activity_title);

		// After recreation the saved caption state wins, defaulting to true if the key is absent;
		// on a fresh start captions follow captionsAllowed. This runs before the adapter exists,
		// so the first fragments from getItem get the right value.
		captionsVisible = (savedInstanceState != null) ?
				savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;
				
		// This is set before the adapter is attached because getItem passes adManager into
		// every new fragment.
		adManager = AdManager.getInstance(this);

	    IntentFilter wallpaperIntentFilter = new IntentFilter();
	    wallpaperIntentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
	    // Registered here and unregistered in onDestroy, so the receiver lives as long as the
	    // activity and can report a wallpaper set through the chooser after the user returns.
	    registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

	    // Instantiate a ViewPager and a PagerAdapter.
	 	pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
	 	photoPager = (PhotoViewPager) findViewById(R.id.pager);
	 	// The 16 dp gap between pages is converted to pixels for the current density, so a density
	 	// of 2.0 gives 32 px.
	 	photoPager.setPageMargin(
	 			(int) TypedValue.applyDimension(
	 					TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
	    photoPager.setAdapter(pagerAdapter);
	    // From here on the pager calls this activity's page-change overrides, which keep caption state
	    // in step as pages scroll and settle.
	    photoPager.setOnPageChangeListener(this);
	
		// Set the initial display and start position (index) if provided
		hasStartIndex = getIntent().hasExtra("index_position");
		if (hasStartIndex) {
			int startPosition = -1;
			Bundle args = getIntent().getExtras();
			if (args != null) {
				startPosition = args.getInt("index_position", -1);
			}
			// -1 means no index_position extra was found, which leaves the pager on its first
			// page.
			if (startPosition != -1) {
				// Set the starting content position in the viewer
				photoPager.setCurrentItem(startPosition, false);
			}
		}
		
		// Load ads after the activity's content has been set
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperAvailable) {
			// Wallpaper and share entries use groups 1 and 3, matching the cases in
			// onContextItemSelected.
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareAvailable) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The captions and wallpaper items are removed from the inflated menu when their features
		// are off. The share item is added in code only when shareAvailable is set, and is always
		// shown as an action with its icon.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsAllowed) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperAvailable) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareAvailable) {
			MenuItem shareItem =
					menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Load ads once the activity's content has been set
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The shared flag flips first, so fragments created afterwards by getItem start in
				// the new state.
				captionsVisible = !captionsVisible;
				int currentItem = photoPager.getCurrentItem();
				
				// Set the caption state on the currently visible fragment immediately
				// with animation on.
				updateFragmentState(currentItem, captionsVisible, true);
				
				// Set the caption state for all other known fragments with animation off,
				// so the settings will be applied as each photo is swiped into view.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment fragment = null;
					// Only fragments still reachable through fragmentRefs are updated. Entries
					// cleared by destroyItem give null and are skipped, and those pages pick up
					// captionsVisible when they are recreated.
					WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);
					if (weakRef != null) {
						fragment = weakRef.get();
					}
					PhotoViewerFragment currentFragment = (PhotoViewerFragment) fragment;
					// The visible page is skipped because it already received the animated update
					// above.
					if (i != currentItem && currentFragment != null) {
						currentFragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				
				return true;
	
			case R.id.set_as_wallpaper:
				// This path has no wallpaperAvailable check because onCreateOptionsMenu removes
				// this item when the feature is unavailable.
				ensureStoragePermission();
				return true;
			
			case R.id.share:
				startActivity(createShareIntent(photoPager.getCurrentItem()));
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		switch (requestCode) {
			case 2: {
				// An empty grantResults array means the request was interrupted, so nothing is
				// applied.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The current page is read when the grant arrives, so it may differ from the
					// page shown when the request began.
					applyAsWallpaper(photoPager.getCurrentItem());
				}
				return;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// This runs after onCreate and re-reads the same CaptionState key with the same
			// default of true.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Stored under the CaptionState key that onCreate and onRestoreInstanceState read
			// back.
			outState.putBoolean("CaptionState", captionsVisible);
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

	@Override
	protected void setContentView() {
		// The layout must provide the pager and contentAdLayout views that onCreate looks up by
		// id.
		setContentView(R.layout.photo_main);
	}
}
