/*
 * Draws a MaxTextureSizeLinearLayout on a canvas that claims hardware acceleration and reports
 * 4096 by 2048 as its largest bitmap, then checks that the layout copied those limits into
 * TextureLimits' static fields and marked itself as not drawing.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {

    @Test
    public void recordsTheHardwareCanvasLimitsThenStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // Gives the view a 10 by 10 size, matching the bitmap behind the canvas.
        layout.layout(0, 0, 10, 10);
        // The overridden methods let a software bitmap canvas report hardware limits.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        };
        layout.draw(canvas);
        // These static fields are shared by everything in the process that reads them.
        assertEquals(4096, TextureLimits.maxTextureWidth);
        assertEquals(2048, TextureLimits.maxTextureHeight);
        assertTrue(layout.willNotDraw());
    }
}
