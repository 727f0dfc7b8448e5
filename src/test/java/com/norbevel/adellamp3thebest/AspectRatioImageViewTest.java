/*
 * Robolectric check of how AspectRatioImageView measures itself. Every view carries a 600x200
 * drawable, which is a 3:1 ratio, and attributes built as an XML inflater would pass them: flags
 * "width|height", a parentId naming the recycler id, and the widthRatio under test. A view is
 * measured once on its own and once inside a parent that has that id, under AT_MOST limits of
 * 300x400.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String widthRatio) {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.flags, "width|height")
                        .addAttribute(R.attr.parentId, "@id/recycler")
                        .addAttribute(R.attr.widthRatio, widthRatio).build());
        final ShapeDrawable drawable = new ShapeDrawable();
        // The drawable's intrinsic size is the only source of the 3:1 ratio that both cases keep.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void keepsTheDrawablesRatioInsideTheBoxAndTheParentsShare() {
        // With no parent the 300-wide limit wins, and the height follows the ratio: 300 / 3 = 100.
        final AspectRatioImageView alone = view("1.0");
        measure(alone, 300, 400);
        assertEquals(300, alone.getMeasuredWidth());
        assertEquals(100, alone.getMeasuredHeight());

        final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        // The parent is 400 wide, so ratio 0.5 caps the width at 200; the height 200 / 3 = 66.67
        // is rounded to 67.
        final AspectRatioImageView half = view("0.5");
        parent.addView(half);
        measure(half, 300, 400);
        assertEquals(200, half.getMeasuredWidth());
        assertEquals(67, half.getMeasuredHeight());
    }
}
