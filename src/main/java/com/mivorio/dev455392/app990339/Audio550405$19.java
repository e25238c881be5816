package com.mivorio.dev455392.app990339;

import android.widget.Toast;

final class Audio550405$19 implements Runnable {

    final Audio550405 this$0;

    Audio550405$19(Audio550405 audio550405) {
        this$0 = audio550405;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast saying the track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
