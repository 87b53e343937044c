package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.support.v4.app.Fragment;

/*
 * One page of a gallery: the photo, its title and its caption.
 */
public class PhotoViewerFragment extends Fragment {

    static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsShown, AdManager adManager) {
        return new PhotoViewerFragment();
    }

    void setCaptionsVisible(boolean visible, boolean animate) {
    }
}
