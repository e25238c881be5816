package com.mivorio.dev455392.app990339;

final class Audio550417AudioListener implements AudioItemListener {
	final Audio550417 owner;
	final AudioItem item;

	Audio550417AudioListener(Audio550417 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio550417.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only NO_STATUS_LINE and BAD_URL keep the URL on the owner; other errors keep nothing.
		if (errorCode == ShoutcastInfoTask.NO_STATUS_LINE || errorCode == ShoutcastInfoTask.BAD_URL)
			owner.lastBadUrl = url;
		// The dialog then shows what the item itself tells.
		Audio550417.showTrackInfo(owner, item, ShoutcastInfo.empty());
	}
}
