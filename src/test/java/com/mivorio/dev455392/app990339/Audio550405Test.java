/*
 * Runs every shared audio-screen job against Audio550405 and checks track info whose lookup fails.
 * The player is first given a list for this screen holding a track that is not shipped and a live
 * stream with no status page. Each info dialog then falls back to the track's own title and
 * description, and a toast tells why.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio550405Test extends AudioScreenTest {

    @Override
    Class<? extends MivorioActivity> screen() {
        return Audio550405.class;
    }

    @Override
    int launcherTitle() {
        return R.string.Audio550405_activity_title;
    }

    @Override
    boolean expandsThroughManager() {
        // False: no manager actions are expected, so the list this screen shows is the one the
        // test hands to the player.
        return false;
    }

    @Override
    String managerPrefix() {
        return Audio550405_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio550405_track_files, R.array.Audio550405_track_titles,
            R.array.Audio550405_track_descriptions, R.array.Audio550405_track_types};
    }

    @Test
    public void trackInfoThatCannotBeHadSaysSoAndAStreamWithoutStatusIsNotAskedAgain() throws Exception {
        // the player still holds this screen's list: a track no longer shipped, a stream whose server has no status page
        player.setPlaylist(new Playlist.Builder("Audio550405/playlist_2", null).addTracks(
                new String[] {"gone.wav", "rtsp://localhost:8765/live"}, new String[] {"Gone", "Radio"},
                new String[] {"Not shipped", "No status page"}, new String[] {"asset", "live_stream"}).build());
        // Opened after setPlaylist, the screen shows the two tracks set above as rows 0 and 1, as
        // the asserts below require.
        open();
        // Row 0 is the asset file that is not shipped; trackInfo still requires a progress dialog
        // and then an info dialog.
        Dialog info = trackInfo(0);
        // For the asset that cannot be opened, the toast is the "something went wrong" message,
        // not the plain one the stream gets below.
        assertEquals(screen.getString(R.string.unable_to_get_track_info_something_went_wrong), toast());
        assertEquals("Gone", section(info, R.id.title_text));
        assertNull(section(info, R.id.artist_text));
        assertEquals("Not shipped", section(info, R.id.description_text));
        // Closes the first info dialog with its positive button so the next choice starts from the
        // list.
        ok(info);

        // The stream's first request is made by hand rather than through trackInfo, because its
        // progress dialog has to be captured before deliver runs the lookup.
        choose(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        deliver();
        // Once the lookup has answered, the progress dialog must be gone, even though the answer
        // is a failure.
        assertFalse(progress.isShowing());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
        // A second request for the same stream still goes through the progress dialog and ends in
        // an info dialog with the stream's own title and description, and no stream section.
        info = trackInfo(1);
        assertEquals("Radio", section(info, R.id.title_text));
        assertNull(section(info, R.id.shoutcast_text));
        assertEquals("No status page", section(info, R.id.description_text));
    }
}
