/*
 * Launches a gallery screen and calls two static helpers directly, with no service or playlist
 * involved.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules the screens rest on: Up, the toolbar's readable colours, and the time display.
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    @Test
    public void upStaysHiddenWithoutParentScreen() throws Exception {
        Gallery108489 activity = StartScreen.launch(Gallery108489.class).get();
        // Masking the display options with DISPLAY_HOME_AS_UP gives zero when Up is off.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void contrastingColorIsReadable() {
        assertEquals(Color.WHITE, ThemeUtils.getContrastingColor(Color.rgb(0x3f, 0x51, 0xb5)));
        assertEquals(Color.BLACK, ThemeUtils.getContrastingColor(Color.YELLOW));
    }

    @Test
    public void timeShowsHoursOnlyPastAnHour() {
        // 999 ms shows 0:00, so partial seconds are cut rather than rounded. 3,725,000 ms is 1 h 2
        // min 5 s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }
}
