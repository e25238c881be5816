/*
 * Checks that the app's Glide instance, built through the app's Glide configuration, prefers the
 * ARGB_8888 decode format.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideForTheAppDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 keeps the decode format it was built with behind a package-private getter.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Without this, invoking the package-private getter from the test's package would throw
        // IllegalAccessException.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
