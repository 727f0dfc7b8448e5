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
     * Bit 1 of the flags attribute at index 0 enables fitting to width. Bit 2 enables fitting to
     * height. With both bits set, the drawable is scaled to fit inside both dimensions.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * -1 means no enclosing view limits the size. The ratios then have no effect.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // The indexes 0 to 3 read below are positions in this styleable array. Reordering its
        // attributes changes which value each read returns.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, i, 0);
        // The default of 0 clears both flags, so measuring then falls through to plain ImageView
        // behaviour.
        boolean bl = (typedArray.getInt(0, 0) & 1) == 1;
        this.fitWidth = bl;
        boolean bl2 = (typedArray.getInt(0, 0) & 2) == 2;
        this.fitHeight = bl2;
        this.parentId = typedArray.getResourceId(2, -1);
        // Both ratios default to 1.0. When both are 1.0, the enclosing view is ignored even if
        // parentId is set.
        this.widthRatio = typedArray.getFloat(3, 1.0f);
        this.heightRatio = typedArray.getFloat(1, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int n, int n2) {
        double d;
        double d2;
        View.MeasureSpec.getMode(n);
        View.MeasureSpec.getMode(n2);
        View.MeasureSpec.getSize(n);
        View.MeasureSpec.getSize(n2);
        int n5 = this.getPaddingLeft() + this.getPaddingRight();
        int n6 = this.getPaddingTop() + this.getPaddingBottom();
        // This is the content size available inside the padding. It can be negative when the
        // padding exceeds the spec size.
        double d3 = (double)(View.MeasureSpec.getSize(n) - n5);
        d2 = (double)(View.MeasureSpec.getSize(n2) - n6);
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available size to a fraction of the enclosing view with the given id
            ViewParent parent = this.getParent();
            // Walks up the ancestors to the first one with parentId. The walk ends at the first
            // parent that is not a View, which is the top of the hierarchy.
            while (parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // Only a positive layout width is used as is. MATCH_PARENT and
                        // WRAP_CONTENT fall back to the measured width, which is 0 until that view
                        // has been measured. Example: width 1000, widthRatio 0.5, padding 20 gives
                        // a limit of 480.
                        d = (double)(layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth());
                        double d5 = d * this.widthRatio - (double)n5;
                        if (layoutParams.height > 0) {
                            d = (double)layoutParams.height;
                        } else {
                            d = view.getMeasuredHeight();
                        }
                        double d6 = d * this.heightRatio - (double)n6;
                        // The limit can only shrink the available size. A limit of zero or less is
                        // ignored.
                        if (d5 > 0.0 && d3 > d5) {
                            d3 = d5;
                        }
                        if (d6 > 0.0 && d2 > d6) {
                            d2 = d6;
                        }
                    }
                    // The search stops at the first matching view, even when it has no layout
                    // params.
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable2 = this.getDrawable();
        // Without a drawable there is no aspect ratio, so ImageView measures normally.
        if (drawable2 == null) {
            super.onMeasure(n, n2);
            return;
        }
        if (this.fitWidth && this.fitHeight) {
            d = drawable2.getIntrinsicWidth();
            double d6 = drawable2.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1. These fall back to the given specs.
            if (d > 0.0 && d6 > 0.0) {
                // The smaller scale keeps the whole drawable inside the box. Example: box 300x400,
                // drawable 600x200 gives scale min(0.5, 2) = 0.5, so the result is 300x100 plus
                // padding. abs keeps the scale positive when padding made the box negative.
                d2 = Math.min(Math.abs(d3 / d), Math.abs(d2 / d6));
                // Adding 0.5 before the cast rounds to the nearest pixel. 1073741824 is
                // MeasureSpec.EXACTLY.
                int n7 = (int)(d * d2 + 0.5) + n5;
                int n8 = (int)(d6 * d2 + 0.5) + n6;
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(n7, 1073741824), View.MeasureSpec.makeMeasureSpec(n8, 1073741824));
            } else {
                super.onMeasure(n, n2);
            }
            return;
        }
        if (this.fitWidth) {
            d = drawable2.getIntrinsicWidth();
            if (d > 0.0) {
                // The height follows the available width at the drawable's ratio, and the width
                // spec passes through unchanged. Example: width 300, drawable 600x400 gives 200
                // plus the vertical padding.
                int n9 = (int)(0.5 + d3 * drawable2.getIntrinsicHeight() / d) + n6;
                super.onMeasure(n, View.MeasureSpec.makeMeasureSpec(n9, 1073741824));
            } else {
                super.onMeasure(n, n2);
            }
            return;
        }
        if (this.fitHeight) {
            d = drawable2.getIntrinsicHeight();
            if (d > 0.0) {
                // The width follows the available height at the drawable's ratio, and the height
                // spec passes through unchanged.
                int n10 = (int)(0.5 + d2 * drawable2.getIntrinsicWidth() / d) + n5;
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(n10, 1073741824), n2);
            } else {
                super.onMeasure(n, n2);
            }
            return;
        }
        super.onMeasure(n, n2);
    }
}
