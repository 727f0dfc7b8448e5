/*
 * Measures an ImageView so its size follows the aspect ratio of its drawable. The constructor
 * reads five styled attributes once: a flags bitmask choosing which dimension is derived, an
 * optional ancestor id, and two ratios. onMeasure works out the content area from the measure
 * specs, optionally shrinks it to a fraction of the first ancestor with that id, and then asks
 * ImageView to measure with EXACTLY specs built from the drawable's intrinsic size.
 */
package com.norbevel.adellamp3thebest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally limited
 * to a fraction of the size of an enclosing view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set by bit 1 of the flags attribute; the height is then derived from the available width.
     */
    private final boolean fitWidth;
    /**
     * Set by bit 2 of the flags attribute; with both bits set, the drawable is scaled to fit
     * inside the available box.
     */
    private final boolean fitHeight;
    /**
     * -1 when the attribute is absent, which turns off the ancestor size limit.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's width that may be used. Defaults to 1.0, and when both ratios are
     * 1.0 the ancestor is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;
    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The TypedArray must be recycled once the values are copied into the final fields.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // A flags value of 3 sets both fitWidth and fitHeight, and 0 (the default) sets neither.
        this.fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
        this.fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Content width is the spec size minus padding. It can be negative when padding exceeds
        // the spec size, which is why the scale below uses Math.abs.
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available size to a fraction of the enclosing view with the given id
            ViewParent parent = this.getParent();
            // Walks up the ancestors and stops at the first view whose id matches, or at the first
            // parent that is not a View. If none matches, the available size is left unchanged.
            while (parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size is preferred. MATCH_PARENT or WRAP_CONTENT (negative
                        // values) fall back to the ancestor's measured size, which may be zero if
                        // it has not been measured yet.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        double widthLimit = parentWidth * this.widthRatio - horizontalPadding;
                        double parentHeight;
                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height;
                        } else {
                            parentHeight = view.getMeasuredHeight();
                        }
                        double heightLimit = parentHeight * this.heightRatio - verticalPadding;
                        // The limit only ever shrinks the size, and a non-positive limit is
                        // ignored. Example: ancestor 1000 px wide, widthRatio 0.5, padding 20
                        // gives a limit of 480, so an available width of 700 becomes 480.
                        if (widthLimit > 0.0 && availableWidth > widthLimit) {
                            availableWidth = widthLimit;
                        }
                        if (heightLimit > 0.0 && availableHeight > heightLimit) {
                            availableHeight = heightLimit;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = this.getDrawable();
        // Without a drawable there is no ratio to keep, so normal ImageView measuring applies.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (this.fitWidth && this.fitHeight) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();
            // Intrinsic sizes are -1 for drawables with no natural size, and those fall back to
            // the default measure.
            if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                // The smaller scale keeps both sides inside the box. Example: a 200x100 drawable
                // in a 480x300 area gives scales 2.4 and 3, so 2.4 wins and the content is
                // 480x240.
                double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                // Adding 0.5 before the cast rounds to the nearest pixel.
                int width = (int)(drawableWidth * scale + 0.5) + horizontalPadding;
                int height = (int)(drawableHeight * scale + 0.5) + verticalPadding;
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }
        if (this.fitWidth) {
            double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth > 0.0) {
                // The original width spec is passed on and only the height is forced. Example:
                // available width 480 with a 200x100 drawable gives a height of 240 plus vertical
                // padding.
                int height = (int)(0.5 + availableWidth * drawable.getIntrinsicHeight() / drawableWidth) + verticalPadding;
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }
        if (this.fitHeight) {
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight > 0.0) {
                // Mirror of the fitWidth case: the height spec is kept and the width is forced
                // from the available height times the drawable's width/height ratio.
                int width = (int)(0.5 + availableHeight * drawable.getIntrinsicWidth() / drawableHeight) + horizontalPadding;
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }
        // With neither flag set, ImageView's own measuring is used, although the ancestor limit
        // may already have been computed above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
