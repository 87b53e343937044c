/*
 * Measures an ImageView so the drawable keeps its intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the XML attributes once into final
 * fields. onMeasure first takes the available content size from the incoming specs minus padding.
 * If an ancestor id is set and a ratio differs from 1, it walks up the parents to that ancestor
 * and may shrink those limits. It then picks a scaling mode from the two flags and hands exact
 * specs to ImageView.onMeasure, falling back to the original specs when no scaling applies.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * When set without useHeight, the width spec is passed through and only the height is computed
	 * from the drawable's ratio.
	 */
	private final boolean useWidth;
    private final boolean useHeight;
    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int parentViewId;
    /**
     * Both ratios default to 1; with both at 1 the ancestor lookup is skipped even if an ancestor
     * id is given.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read only here into final fields, so later changes need a new view; args
        // is recycled once the last value is read.
        final TypedArray args = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the first attribute enables width scaling, bit 2 height scaling
        this.useWidth  = (args.getInt(R.styleable.AspectRatioImageView_ariv_dimension, 0) & 1) == 1 ? true : false;
        // For example, a dimension value of 3 sets both flags, and the default 0 sets neither, so
        // measuring falls through to ImageView's own logic.
        this.useHeight = (args.getInt(R.styleable.AspectRatioImageView_ariv_dimension, 0) & 2) == 2 ? true : false;
        this.parentViewId = args.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, -1);
        this.widthRatio = args.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1);
        this.heightRatio = args.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1);
        args.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	// Limits below are content sizes; the padding is added back when the final specs are
    	// built.
    	final int padding = getPaddingLeft() + getPaddingRight();
    	final int vPadding = getPaddingTop() + getPaddingBottom();
    	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
    	
    	if (parentViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
    		ViewParent parentView = getParent();
    		while (parentView != null) {
    			// Each ancestor's id is compared in turn; the first match ends the loop, and if
    			// none matches the walk stops at a null parent with the limits unchanged.
    			if (((View)parentView).getId() == parentViewId) {
    				ViewGroup.LayoutParams lp = ((View)parentView).getLayoutParams();
    				if (lp != null) {
    					// A positive lp.width is a fixed size, while MATCH_PARENT and WRAP_CONTENT
    					// are negative and use the measured width instead. For example, ancestor
    					// width 400, widthRatio 0.5 and padding 20 give w = 400 * 0.5 - 20 = 180.
    					double w = lp.width > 0 ? lp.width : ((View)parentView).getMeasuredWidth();
    					double h = lp.height > 0 ? lp.height : ((View)parentView).getMeasuredHeight();
    					w = (w * widthRatio) - padding;
    					h = (h * heightRatio) - vPadding;
    					// The ancestor can only tighten a limit; a zero or negative result, such
    					// as a not-yet-measured ancestor, is ignored.
    					if (w > 0 && maxWidth > w) {
    						maxWidth = w;
    					}
    					if (h > 0 && maxHeight > h) {
    						maxHeight = h;
    					}
    				}
    				break;
    			} else {
    				parentView = parentView.getParent();
    			}
    		}
    	}
    	
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.useWidth && this.useHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Math.abs keeps the factor non-negative when padding exceeds the spec size.
                    double widthFactor = Math.abs(maxWidth / width);
                    double heightFactor = Math.abs(maxHeight / height);
                    // A side left unspecified (inside a scroll container) does not bound the size
                    double factor = heightMode == MeasureSpec.UNSPECIFIED ? widthFactor
                            : widthMode == MeasureSpec.UNSPECIFIED ? heightFactor
                            : Math.min(widthFactor, heightFactor);
                    // Example: a 200x100 drawable with 300x300 limits gives factors 1.5 and 3, so
                    // factor 1.5 yields 300x150 plus padding; the + 0.5 rounds to the nearest
                    // pixel.
                    int measuredWidth = ((int)(width * factor + 0.5)) + padding;
                    int measuredHeight = ((int)(height * factor + 0.5)) + vPadding;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Intrinsic sizes are -1 for drawables without one, such as plain colours, so
                    // default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidth) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0) {
                    // Example: a 200x100 drawable with maxWidth 300 gives a height of 300 * 100 /
                    // 200 = 150 plus vertical padding.
                    int measuredHeight = ((int)(maxWidth * height / width + 0.5)) + vPadding;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                        );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    // Mirror of the width-only case: a 200x100 drawable with maxHeight 50 gives a
                    // width of 100 plus horizontal padding.
                    int measuredWidth = ((int)(maxHeight * width / height + 0.5)) + padding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                        );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
