/*
 * Runs every shared audio-screen job against the Audio550399 screen, whose playlist its manager
 * loads and expands. It adds one case of its own: when the metadata retriever fails on a remote
 * track's file, the info dialog falls back to that track's own title and description.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class Audio550399Test extends AudioScreenTest {

    @Override
    Class<? extends MivorioActivity> screen() {
        return Audio550399.class;
    }

    @Override
    int launcherTitle() {
        return R.string.Audio550399_activity_title;
    }

    @Override
    boolean expandsThroughManager() {
        // True, so the shared jobs expect this screen's manager to load and expand the playlist
        // and to offer Refresh.
        return true;
    }

    @Override
    String managerPrefix() {
        return Audio550399_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] trackArrays() {
        // The order matters: the shared tests read index 0 as files, 1 as titles, 2 as
        // descriptions and 3 as types when they build the expected playlist.
        return new int[] {R.array.Audio550399_track_files, R.array.Audio550399_track_titles,
            R.array.Audio550399_track_descriptions, R.array.Audio550399_track_types};
    }

    @Test
    public void aFileTheRetrieverCannotReadShowsItsTitleAndDescriptionOnly() throws Exception {
        open();
        AudioItem remote = adapter().getItem(rowOf(AudioItem.Type.REMOTE));
        // The retriever now throws for exactly this remote URL's data source, so the lookup has no
        // tags to show.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.url), new IllegalArgumentException());
        Dialog info = trackInfo(rowOf(AudioItem.Type.REMOTE));
        assertEquals(remote.title, section(info, R.id.title_text));
        // section gives null for a hidden view, so these three asserts require the artist, album
        // and year rows to be hidden.
        assertNull(section(info, R.id.artist_text));
        assertNull(section(info, R.id.album_text));
        assertNull(section(info, R.id.year_text));
        assertEquals(remote.description, section(info, R.id.description_text));
    }
}
