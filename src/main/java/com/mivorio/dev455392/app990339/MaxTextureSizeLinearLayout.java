/*
 * Records the hardware-accelerated canvas's maximum bitmap width and height into TextureLimits'
 * static fields during its first draw, then stops drawing itself.
 */
package com.mivorio.dev455392.app990339;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default when it has nothing to draw, so drawing is turned
        // on to get that first onDraw call.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Record the maximum bitmap size of a hardware-accelerated canvas, then stop drawing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
        }

        // Turned off after any draw, whether or not limits were recorded; on a software canvas or
        // an older platform, TextureLimits keeps its previous values.
        setWillNotDraw(true);
    }
}
