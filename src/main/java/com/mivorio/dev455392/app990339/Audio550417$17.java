package com.mivorio.dev455392.app990339;

final class Audio550417$17 implements TrackInfoCallback {
	final Audio550417 owner;
	final AudioItem item;

	Audio550417$17(Audio550417 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metaData) {
		owner.removeDialog(3);
		Audio550417.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null metaData blanks artist, album and year instead of keeping the previous track's
		// values.
		if (metaData != null) {
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoYear = metaData.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio550417.refreshTrackInfoViews(owner);
		// The flag is set after the views refresh and before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Audio550417.hideShoutcastInfo(owner);
		owner.showDialog(2);
	}
}
