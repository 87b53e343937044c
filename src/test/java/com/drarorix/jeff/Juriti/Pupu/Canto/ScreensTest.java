/*
 * Checks that each screen, once launched, shows its title and the first item of its content, both
 * taken from its own resources. The audio screen needs the radio stub running while it loads; its
 * list size and first row are compared with the track titles array. assertGallery compares the
 * pager's first page with the first photo title and caption and requires a loaded photo drawable.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each screen opens from its start with its toolbar title and its content.
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void audioScreenShowsTitleAndEveryTrack() throws Exception {
        // Started without startRadio's retry; it is stopped in finally so the port is free for
        // other tests.
        RadioStation.start(RadioStation.PORT);
        try {
            Audio209485 activity = StartScreen.launch(Audio209485.class).get();
            assertTitle(activity, R.string.Audio209485_activity_title);
            RecyclerView list = activity.findViewById(R.id.recycler);
            String[] titles = activity.getResources().getStringArray(R.array.Audio209485_track_titles);
            // Each title in the array has a row, and row 0 shows the first title.
            assertEquals(titles.length, list.getAdapter().getItemCount());
            assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        } finally {
            RadioStation.stop();
        }
    }

    @Test
    public void galleriesShowTitleAndFirstPhotoWithCaption() throws Exception {
        assertGallery(StartScreen.launch(Gallery108489.class).get(), R.string.Gallery108489_activity_title,
                R.array.Gallery108489_photo_titles, R.array.Gallery108489_photo_captions);
        assertGallery(StartScreen.launch(Gallery108490.class).get(), R.string.Gallery108490_activity_title,
                R.array.Gallery108490_photo_titles, R.array.Gallery108490_photo_captions);
    }

    private static void assertGallery(AppCompatActivity activity, int title, int titles, int captions) {
        assertTitle(activity, title);
        PhotoViewPager pager = activity.findViewById(R.id.pager);
        // The pager opens on page 0, so the first title and caption are expected.
        assertEquals(0, pager.getCurrentItem());
        TextView photoTitle = activity.findViewById(R.id.photo_title);
        assertEquals(activity.getResources().getStringArray(titles)[0], photoTitle.getText().toString());
        TextView caption = activity.findViewById(R.id.photo_caption);
        assertEquals(activity.getResources().getStringArray(captions)[0], caption.getText().toString());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.photo)).getDrawable());
    }

    private static void assertTitle(AppCompatActivity activity, int title) {
        // Compares the resource string with the title set on the support action bar.
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
    }
}
