package com.mivorio.dev455392.app990339;

import android.widget.Toast;

final class Audio550417ErrorToast implements Runnable {
	final Audio550417 owner;

	Audio550417ErrorToast(Audio550417 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes the progress dialog first, then reports the failure with a long toast.
		owner.removeDialog(Audio550417.DialogId.TRACK_INFO_PENDING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
