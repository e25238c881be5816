package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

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
        open();
        close();
        Path saved = app.getFileStreamPath("Audio550417_playlist.json").toPath();
        String playlist = new String(Files.readAllBytes(saved), "UTF-8");
        Files.write(saved, playlist.replaceAll("http:[^\"]*live\"", "ftp:live\"").replace("tone_1.wav", "missing.wav").getBytes("UTF-8"));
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
            AudioItem item = adapter().getItem(position);
            Dialog info = trackInfo(position);
            assertEquals(item.title, section(info, R.id.title_text));
            assertNull(section(info, R.id.artist_text));
            assertNull(section(info, R.id.shoutcast_text));
            assertEquals(item.description, section(info, R.id.description_text));
            ok(info);
        }
        assertEquals("the asset is not looked up, the stream once", 2, lookups.size());
    }
}
