package com.mivorio.dev455392.app990339;

/** The maximum bitmap size of a hardware-accelerated canvas, recorded by MaxTextureSizeLinearLayout. */
public class TextureLimits {
    public static int maxTextureWidth;
    public static int maxTextureHeight;
}
