/*
 * Fills the owner's track info fields from the item and, when present, the fetched metadata;
 * without metadata, artist, album and year are blank. It then dismisses the pending dialog,
 * refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev455392.app990339;

final class Audio550417TrackInfoCallback implements TrackInfoCallback {
	final Audio550417 owner;
	final AudioItem item;

	Audio550417TrackInfoCallback(Audio550417 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metaData) {
		owner.removeDialog(Audio550417.DialogId.TRACK_INFO_PENDING);
		Audio550417.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (metaData != null) {
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoYear = metaData.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, and the Shoutcast section is hidden below.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio550417.refreshTrackInfoViews(owner);
		// The flag is set after the views refresh and before the track info dialog is shown.
		owner.showingTrackInfo = true;
		Audio550417.hideShoutcastInfo(owner);
		owner.showDialog(Audio550417.DialogId.TRACK_INFO);
	}
}
