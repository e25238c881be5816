package com.mivorio.dev455392.app990339;

import android.content.Context;

/**
 * Stand-in for the ad service's ad-type lookup, which is not rebuilt here: no ad network is linked
 * into this build, so every screen gets the type NONE.
 */
final class AdTypeHelper {
    static final int NONE = 0;

    private AdTypeHelper() {
    }

    static int getAdType(Context context) {
        return NONE;
    }
}
