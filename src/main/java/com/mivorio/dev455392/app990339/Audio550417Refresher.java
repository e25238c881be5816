/*
 * Holds an Audio550417 screen and one item. When run, it closes TRACK_INFO_PENDING, resets and
 * hides the old track info, fills the fields from the item alone, and then opens TRACK_INFO.
 */
package com.mivorio.dev455392.app990339;

/**
 * Shows track info with only title and description; artist, album, year and Shoutcast are blanked.
 */
final class Audio550417Refresher implements Runnable {
	final Audio550417 owner;
	final AudioItem item;

	Audio550417Refresher(Audio550417 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio550417.DialogId.TRACK_INFO_PENDING);
		Audio550417.resetTrackInfo(owner);
		Audio550417.hideShoutcastInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after all six fields are assigned, so it sees this item's values and not
		// what resetTrackInfo left.
		Audio550417.refreshTrackInfoViews(owner);
		// Set just before the dialog opens, like in Audio550417TrackInfoCallback.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio550417.DialogId.TRACK_INFO);
	}
}
