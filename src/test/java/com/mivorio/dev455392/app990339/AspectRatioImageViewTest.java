/*
 * Measures an AspectRatioImageView holding a 2:1 drawable under exact specs, and checks the size
 * that the fill flags, and the parentViewId and widthRatio cap, give it.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with a 200x100 drawable in an activity's window, measured in the given exact size; returns "WxH". */
    private static String measure(AttributeSetBuilder attrs, int width, int height) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The named ancestor: 400x400, two levels up.
        FrameLayout ancestor = new FrameLayout(activity);
        // This is the id that parentViewId names in the capped cases; the last case names button1,
        // which no ancestor has.
        ancestor.setId(android.R.id.widget_frame);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
        // Both specs are EXACTLY, so any size other than the given one comes from the view's own
        // ratio rule.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSetBuilder fill(String flags) {
        // The flags string is resolved against the fill attribute's named values, as in XML.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fill, flags);
    }

    @Test
    public void sizesToTheDrawableRatioPerFlagAndCapsByTheAncestor() {
        // Width fill keeps 300 and takes height 300/2 = 150; height fill keeps 150 and takes width
        // 150*2 = 300; both flags fit the 2:1 shape into 300x300 as 300x150.
        assertEquals("300x150", measure(fill("width"), 300, 1000));
        assertEquals("300x150", measure(fill("height"), 1000, 150));
        assertEquals("300x150", measure(fill("width|height"), 300, 300));
        // Without fill flags the exact 300x300 stays as given.
        assertEquals("300x300", measure(Robolectric.buildAttributeSet(), 300, 300));
        // Capped to half the ancestor's width: 200 wide, so 200x100, also when only the width fills.
        for (String flags : new String[]{"width|height", "width"}) {
            // Ancestor width 400 times ratio 0.5 caps the width to 200, and the height follows as
            // 200/2 = 100.
            assertEquals("200x100", measure(fill(flags)
                    .addAttribute(R.attr.parentViewId, "@android:id/widget_frame")
                    .addAttribute(R.attr.widthRatio, "0.5"), 300, 300));
        }
        // No ancestor in the window carries the id: nothing is capped.
        assertEquals("300x150", measure(fill("width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5"), 300, 300));
    }
}
