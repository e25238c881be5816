package com.mivorio.dev455392.app990339;

import android.widget.Toast;

final class Audio550405ErrorToast implements Runnable {

    final Audio550405 owner;

    Audio550405ErrorToast(Audio550405 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a toast saying the track info could not be fetched.
        owner.removeDialog(Audio550405.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
