package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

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
        open();
        close();
        Path saved = app.getFileStreamPath("Audio555563_playlist.json").toPath();
        String playlist = new String(Files.readAllBytes(saved), "UTF-8");
        Files.write(saved, playlist.replaceAll("http:[^\"]*live\"", "rtsp:live\"").replace("tone_1.wav", "gone.wav").getBytes("UTF-8"));
        open();
        AudioItem remote = adapter().getItem(rowOf(AudioItem.Type.REMOTE));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.url), new IllegalArgumentException());
        List<Runnable> lookups = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(lookup -> {
            lookups.add(lookup);
            lookup.run();
        });
        int live = rowOf(AudioItem.Type.LIVE_STREAM);
        for (int position : new int[] {live, rowOf(AudioItem.Type.ASSET), rowOf(AudioItem.Type.REMOTE), live}) {
            Dialog info = trackInfo(position);
            assertEquals(adapter().getItem(position).title, section(info, R.id.title_text));
            assertNull(section(info, R.id.artist_text));
            assertNull(section(info, R.id.shoutcast_text));
            assertEquals(adapter().getItem(position).description, section(info, R.id.description_text));
            ok(info);
        }
        assertEquals("the asset is not looked up, the stream once", 2, lookups.size());

        // stopped before that answer shows (queued behind the stop), its process gone: it comes back with nothing to look up
        choose(live, R.string.audio_context_menu_track_info);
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
