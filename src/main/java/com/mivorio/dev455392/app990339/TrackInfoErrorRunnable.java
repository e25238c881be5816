/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string
 * resource.
 */
package com.mivorio.dev455392.app990339;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    TrackInfoErrorRunnable(Audio555563 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio555563 audio;
}
