package com.mivorio.dev455392.app990339;

import android.widget.Toast;

final class Audio550417$19 implements Runnable {
	final Audio550417 owner;

	Audio550417$19(Audio550417 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, then reports the failure with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
