package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio550405SmokeTest {

    @Test
    public void opensFromTheLauncherAndListsItsPlaylist() throws Exception {
        // the screen binds the player when it starts: Robolectric hands it this service's binder
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        MivorioActivity launcher = LauncherTest.startFromLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(Audio550405.class));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Audio550405 screen = Robolectric.buildActivity(Audio550405.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        String[] titles = screen.getResources().getStringArray(R.array.Audio550405_track_titles);
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            PlaylistAdapter.RowHolder row = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(row, i);
            assertEquals(titles[i], ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }
    }
}
