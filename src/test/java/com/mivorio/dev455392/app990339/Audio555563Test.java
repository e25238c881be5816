package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class Audio555563Test extends AudioScreenTest {

    @Override
    Class<? extends MivorioActivity> screen() {
        return Audio555563.class;
    }

    @Override
    int launcherTitle() {
        return R.string.Audio555563_activity_title;
    }

    @Override
    boolean expandsThroughManager() {
        return true;
    }

    @Override
    String managerPrefix() {
        return Audio555563_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio555563_track_files, R.array.Audio555563_track_titles,
            R.array.Audio555563_track_descriptions, R.array.Audio555563_track_types};
    }

    /** This screen titles a tagged file by its tag. */
    @Override
    String infoTitle(AudioItem item) {
        return "Tagged title";
    }

    /**
     * A lookup that fails (a stream on no http server, a track no longer shipped, a file the
     * retriever cannot read) shows the track's own title and description; that stream is not asked
     * again. Restored from a state saved before such an answer showed, the screen says it could not
     * get the track info.
     */
    @Test
    public void aFailedLookupShowsTheTracksOwnInfo() throws Exception {
        failedLookupsShowTheTracksOwnInfo();

        // stopped before that answer shows (queued behind the stop), its process gone: it comes back with nothing to look up
        choose(rowOf(AudioItem.Type.LIVE_STREAM), R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        close();
        controller = Robolectric.buildActivity(Audio555563.class, new Intent(app, Audio555563.class)).setup(state);
        screen = controller.get();
        deliver();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
