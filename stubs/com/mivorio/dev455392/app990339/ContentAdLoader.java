package com.mivorio.dev455392.app990339;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's content-ad loader, which is not rebuilt here: with no ad network
 * there is no ad to load, so the ad space is hidden and the screen's content keeps the room.
 */
final class ContentAdLoader {
    private ContentAdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        Log.d("ContentAdLoader", "no ad for " + placement + " on " + activity.getLocalClassName());
        adLayout.setVisibility(View.GONE);
    }
}
