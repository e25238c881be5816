/*
 * Runs every shared audio-screen job against Audio550401, whose playlist is not loaded or expanded
 * through its manager. It also checks that its list stays apart from Audio550399's: the player
 * first plays from that other screen's list, and this screen must still show its own tracks and
 * leave that playback alone.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Audio550401Test extends AudioScreenTest {

    @Override
    Class<? extends MivorioActivity> screen() {
        return Audio550401.class;
    }

    @Override
    int launcherTitle() {
        return R.string.Audio550401_activity_title;
    }

    @Override
    boolean expandsThroughManager() {
        // False, so the shared jobs expect no manager actions at all and no Refresh entry in the
        // options menu.
        return false;
    }

    @Override
    String managerPrefix() {
        return Audio550401_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio550401_track_files, R.array.Audio550401_track_titles,
            R.array.Audio550401_track_descriptions, R.array.Audio550401_track_types};
    }

    /** Its playlist is its own (its own path), not Audio550399's that the player holds. */
    @Test
    public void itsPlaylistIsKeptApartFromAudio550399sThatThePlayerHolds() throws Exception {
        // Builds Audio550399 directly rather than through the launcher, so the player is left
        // holding that screen's list when this screen opens.
        controller = Robolectric.buildActivity(Audio550399.class).setup();
        screen = controller.get();
        deliver();
        row(1).performClick();
        deliver();
        // This is what the player reports for Audio550399's second row, kept to check that it has
        // not changed later.
        String playing = player.getNowPlayingText();

        // Closes the other screen and opens this one from the launcher; the rows it then shows
        // must come from this screen's title array.
        reopen();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio550401_track_titles)), rowTitles());
        // Next runs while the player holds the other list, so it only marks row 1 here, and the
        // now-playing text stays as it was.
        click(R.id.next);
        assertTrue("only the marked row moves", row(1).isActivated());
        assertEquals(playing, player.getNowPlayingText());
    }
}
