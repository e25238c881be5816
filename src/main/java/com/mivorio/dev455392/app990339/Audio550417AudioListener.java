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
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML on the owner; other errors keep nothing.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
		// The dialog then shows what the item itself tells, as the inline listener did.
		Audio550417.showTrackInfo(owner, item, ShoutcastInfo.empty());
	}
}
