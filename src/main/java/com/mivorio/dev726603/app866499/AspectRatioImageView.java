/*
 * Sizes an image view so that the drawable's aspect ratio sets one or both of its dimensions. Two
 * flag bits from the layout attributes choose the mode, and an optional ancestor id with width and
 * height ratios can cap the available space first. onMeasure takes the available inner size, may
 * shrink it against the matching ancestor, then hands EXACTLY specs built from the drawable's
 * intrinsic size to the base measurement. With no drawable, no valid intrinsic size or no flag
 * set, it defers to the base class with the specs unchanged.
 */
package com.mivorio.dev726603.app866499;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    /**
     * Id of an ancestor whose size caps the available space; -1, the default when the attribute is
     * absent, turns the capping off.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width used for the cap, with heightRatio doing the same for
     * height; both default to 1, and when both are exactly 1 the ancestor is not searched.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index within the styleable: 0 holds the flag bits, 1 the height
        // ratio, 2 the ancestor id and 3 the width ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Flag bit 1: height follows width, bit 2: width follows height
        heightFromWidth = (a.getInt(0, 0) & 1) == 1;
        widthFromHeight = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // Inner space excludes padding; padding is added back when the final specs are built so
        // the measured size covers the whole view.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        double maxWidth = -1;
        double maxHeight = -1;

        if ((parentViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            // Get the layout width specifically set, otherwise use the current on screen size
            View v = (View) getParent();
            // Walks up the ancestors and stops at the first one with the matching id; if none
            // matches, or its layout params are null, no cap applies. Example: widthRatio 0.5,
            // ancestor lp.width 800 and padding 20 give maxWidth 380, so an available width of 580
            // is cut to 380.
            while (v != null) {
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those cases fall back to the ancestor's last measured
                        // size.
                        if (lp.width > 0) {
                            maxWidth = (lp.width * widthRatio) - widthPadding;
                        } else {
                            maxWidth = (v.getMeasuredWidth() * widthRatio) - widthPadding;
                        }
                        if (lp.height > 0) {
                            maxHeight = (lp.height * heightRatio) - heightPadding;
                        } else {
                            maxHeight = (v.getMeasuredHeight() * heightRatio) - heightPadding;
                        }
                        if ((maxWidth > 0) && (availableWidth > maxWidth)) {
                            availableWidth = maxWidth;
                        }
                        if ((maxHeight > 0) && (availableHeight > maxHeight)) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
                v = (View) v.getParent();
            }
        }
        Drawable d = getDrawable();
      
        if (d != null) {
            double ratio;
            if (heightFromWidth && widthFromHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();        
                double intrinsicHeight = d.getIntrinsicHeight();        
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                	// An UNSPECIFIED dimension imposes no limit, so its factor is infinite and the
                	// other dimension decides; if both are unspecified the ratio falls back to 1,
                	// the intrinsic size. Example: intrinsic 200x100 in 380x300 gives factors 1.9
                	// and 3, so 1.9 wins and the result is 380x190 plus padding.
                	double factorW = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(availableWidth / intrinsicWidth);
                	double factorH = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(availableHeight / intrinsicHeight);
                	ratio = Math.min(factorW, factorH);
                	if (Double.isInfinite(ratio)) {
                	    ratio = 1;
                	}
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * ratio) + 0.5) + widthPadding, MeasureSpec.EXACTLY), 
                    		MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * ratio) + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double w = d.getIntrinsicWidth();        
                if (w > 0) {
                    // The width spec passes through as given while the height is forced exactly;
                    // e.g. available width 380 and intrinsic 200x100 give 380*100/200 = 190 plus
                    // vertical padding.
                    super.onMeasure(
	                    widthMeasureSpec,
	                    MeasureSpec.makeMeasureSpec((int)((availableWidth * d.getIntrinsicHeight() / w) + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double h = d.getIntrinsicHeight();        
                if (h > 0) {
                    // Mirrors the case above: the height is measured from its own spec and the
                    // width is derived as available height times intrinsic width over intrinsic
                    // height.
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int)((availableHeight * d.getIntrinsicWidth() / h) + 0.5) + widthPadding, MeasureSpec.EXACTLY), 
                    		heightMeasureSpec);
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
