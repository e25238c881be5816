package com.mivorio.dev455392.app990339;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs each screen shown.
 */
final class Analytics {
    private Analytics() {
    }

    static void logScreen(Context context, String title, String type) {
        Log.d("Analytics", type + " screen: " + title);
    }
}
