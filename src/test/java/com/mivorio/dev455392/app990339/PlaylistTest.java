/*
 * Unit checks on Playlist and AudioItem: manual moves wrap in every repeat mode, matching depends
 * on play order and current track, only lists with a feed need expanding, and an item keeps its
 * kind through a Parcel.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Four asset tracks; new String[4] leaves every description null.
     */
    private static Playlist fourTracks() {
        return new Playlist.Builder("Audio550405/playlist_0", "Four").addTracks(new String[] {"a.wav", "b.wav", "c.wav", "d.wav"},
                new String[] {"A", "B", "C", "D"}, new String[4], new String[] {"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void aManualMoveWrapsWhateverTheRepeatMode() {
        Playlist p = fourTracks();
        p.setCurrentIndex(3);
        // From the last index a manual advance wraps to 0 and still returns true.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Even with ONE_TRACK a manual move goes on to the next index instead of staying put.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void theSamePlaylistMatchesOnlyInTheSamePlayOrderOnTheSameTrack() {
        Playlist a = fourTracks();
        Playlist b = fourTracks();
        assertTrue(a.matches(b));
        // A different current index is enough to make matches false.
        b.setCurrentIndex(3);
        assertFalse(a.matches(b));
        b.setCurrentIndex(0);
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Resets the shuffle seed, so the shuffle order below does not depend on earlier tests.
        Playlist.resetShuffleSeed();
        // Shuffles until the order differs from a's, since a shuffle can return the original
        // order.
        do {
            b.shuffle();
        } while (b.hasSameOrder(a));
        // isSamePlaylist still holds after shuffling, while matches also compares play order.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.matches(b));
        // Looking an item up by object or by URL gives the same shuffled position.
        assertEquals(b.indexOfUrl("a.wav"), b.indexOf(a.getItem(0)));
    }

    @Test
    public void onlyListsWithAFeedNeedExpandingAndAnUnreadableFeedBuildsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Audio550399's track types include a feed, and Audio550405's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio550399_track_types, R.array.Audio550399_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio550405_track_types, R.array.Audio550405_track_files));
        TestMediaHost.ensureRunning();
        // The feed URL cannot be read from the test media host, so build returns null.
        assertNull(new Playlist.Builder("Audio550399/playlist_0", "Feed").addTracks(new String[] {"http://localhost:8765/missing.xml"},
                new String[] {"Missing"}, new String[1], new String[] {Playlist.PODCAST}).build());
    }

    @Test
    public void anItemKeepsItsKindThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new AudioItem("http://localhost:8765/live", "Live", null, null, null, null, AudioItem.Type.LIVE_STREAM).writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        // LIVE_STREAM must survive the parcel, since remote and not downloadable follow from it.
        assertTrue(item.type.isLiveStream() && item.isRemote() && !item.isDownloadable());
        assertEquals("Live", item.title);
    }
}
