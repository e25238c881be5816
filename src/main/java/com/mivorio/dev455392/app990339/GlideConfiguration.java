/*
 * Glide module that sets PREFER_ARGB_8888 as Glide's default decode format; registerComponents
 * adds nothing, so Glide's default components stay in place.
 */
package com.mivorio.dev455392.app990339;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to prefer ARGB_8888 decoding, for better image quality.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(
                com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
