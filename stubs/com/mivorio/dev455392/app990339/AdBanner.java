package com.mivorio.dev455392.app990339;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service, which is not rebuilt here: it shows no ad, so the screens'
 * ad area stays empty.
 */
final class AdBanner {
    private AdBanner() {
    }

    /** Would load a banner into the layout. */
    static void load(Activity activity, LinearLayout layout) {
    }

    /** Would reload the banner when the screen comes back. */
    static void reset() {
    }
}
