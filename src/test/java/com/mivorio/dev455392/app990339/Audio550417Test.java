package com.mivorio.dev455392.app990339;

import org.junit.Test;

public class Audio550417Test extends AudioScreenTest {

    @Override
    Class<? extends MivorioActivity> screen() {
        return Audio550417.class;
    }

    @Override
    int launcherTitle() {
        return R.string.Audio550417_activity_title;
    }

    @Override
    boolean expandsThroughManager() {
        return true;
    }

    @Override
    String managerPrefix() {
        return Audio550417_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio550417_track_files, R.array.Audio550417_track_titles,
            R.array.Audio550417_track_descriptions, R.array.Audio550417_track_types};
    }

    /**
     * A lookup that fails (a stream server with no status page, an asset that cannot be opened, a
     * file the retriever cannot read) shows the track's own title and description; that stream is
     * not asked again.
     */
    @Test
    public void aFailedLookupShowsTheTracksOwnTitleAndDescription() throws Exception {
        failedLookupsShowTheTracksOwnInfo();
    }
}
