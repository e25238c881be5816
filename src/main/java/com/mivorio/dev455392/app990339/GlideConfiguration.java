package com.mivorio.dev455392.app990339;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Configures Glide to prefer ARGB_8888 decoding, for better image quality.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, twice RGB_565's two.
        builder.g =
                com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
