package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with a 200x100 drawable, measured in the given exact size; returns "WxH". */
    private static String measure(AttributeSetBuilder attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The named ancestor: 400x400, two levels up.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSetBuilder fill(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fill, flags);
    }

    @Test
    public void sizesToTheDrawableRatioPerFlagAndCapsByTheAncestor() {
        assertEquals("300x150", measure(fill("width"), 300, 1000));
        assertEquals("300x150", measure(fill("height"), 1000, 150));
        assertEquals("300x150", measure(fill("width|height"), 300, 300));
        assertEquals("300x300", measure(Robolectric.buildAttributeSet(), 300, 300));
        // Capped to half the ancestor's width: 200 wide, so 200x100.
        assertEquals("200x100", measure(fill("width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5"), 300, 300));
    }
}
