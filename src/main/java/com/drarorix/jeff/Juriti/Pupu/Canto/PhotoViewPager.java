/*
 * A ViewPager for the photo galleries that adds only a pendingView field and the constructor that
 * layout inflation uses.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/*
 * The galleries' pager.
 */
public class PhotoViewPager extends ViewPager {
    View pendingView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
