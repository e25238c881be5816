package com.mivorio.dev455392.app990339;

import android.content.Context;
import android.support.v7.appcompat.R;

/** The app's accent colour, and the app's name that the share text falls back to. */
final class AdTypeResolver {
    private AdTypeResolver() {
    }

    /** The theme's accent colour. */
    static int resolve(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's label, shown in the accent colour's place when nothing better names what is playing. */
    static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
