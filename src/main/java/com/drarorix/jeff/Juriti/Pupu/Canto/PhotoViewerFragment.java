/*
 * Shows one gallery page. newInstance packs the asset path, title, caption and caption visibility
 * into the fragment's arguments, and onCreateView builds the page from them, loading the image
 * from the app's assets with Glide. setCaptionsVisible lets the gallery show or hide the caption,
 * with an optional fade. The arguments hold the caption state, so a page rebuilt after its view
 * was destroyed comes back as last set.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/*
 * One page of a gallery: the photo, its title and its caption.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_SHOWN = "captionsShown";
    private static final long CAPTION_FADE_MS = 300;

    /**
     * This is non-null only between onCreateView and onDestroyView; setCaptionsVisible takes null
     * to mean no view exists.
     */
    private View captionLayout;

    // The ad manager is taken for the page's ads, which are not rebuilt (see AdHelper).
    static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsShown, AdManager adManager) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_SHOWN, captionsShown);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionLayout = view.findViewById(R.id.caption_layout);
        // The starting caption state comes from the arguments, which setCaptionsVisible keeps
        // current.
        captionLayout.setVisibility(args.getBoolean(ARG_CAPTIONS_SHOWN) ? View.VISIBLE : View.GONE);

        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH))).into(imageView);
        // A long press on the photo opens the activity's context menu (set as wallpaper)
        registerForContextMenu(imageView);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionLayout = null;
    }

    void setCaptionsVisible(boolean visible, boolean animate) {
        // Kept in the arguments, so a page rebuilt by the pager shows the same state
        getArguments().putBoolean(ARG_CAPTIONS_SHOWN, visible);
        // Returns early when there is no view, or when the caption already shows the asked state,
        // so repeated calls do not restart the fade.
        if (captionLayout == null || (captionLayout.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        captionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (animate) {
            // Fades in from 0 to 1 or out from 1 to 0 over CAPTION_FADE_MS, which is 300 ms.
            Animation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(CAPTION_FADE_MS);
            captionLayout.startAnimation(fade);
        }
    }
}
