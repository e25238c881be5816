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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio555563SmokeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The player requests the screen sent, as ACTION TRACK_INDEX. */
    private final List<String> played = new ArrayList<String>();
    private RecyclerView list;
    private ServiceController<AudioService> player;
    private ActivityController<Audio555563> screen;

    @Before
    public void bindTheScreensToAPlayer() throws Exception {
        TestMediaHost.ensureRunning();
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
    }

    /** The app's LocalBroadcastManager outlives the test: the screen leaves it, as it does on Android. */
    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
        player.destroy();
    }

    /** Opens the screen from the launcher and runs the manager intents it starts until its list holds six rows. */
    private void open(Intent extras) throws Exception {
        MivorioActivity launcher = LauncherTest.startFromLauncher();
        int entry = Arrays.asList(MainActivity.SCREENS).indexOf(Audio555563.class);
        ((ListView) launcher.findViewById(R.id.screen_list)).performItemClick(null, entry, entry);
        screen = Robolectric.buildActivity(Audio555563.class,
                shadowOf(launcher).getNextStartedActivity().putExtras(extras)).setup();
        list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 6); i++) {
            runStartedServices();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        runStartedServices();
    }

    /** Hands the manager the intents the screen started and notes the player requests (binding aside). */
    private void runStartedServices() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(Audio555563_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio555563_PlaylistManager.class, started).create().startCommand(0, 1);
            } else if (!started.getAction().endsWith(".START")) {
                played.add(started.getAction().replaceAll(".*\\.", "") + " "
                        + started.getIntExtra("com.mivorio.dev455392.app990339.extra.TRACK_INDEX", -1));
            }
        }
    }

    @Test
    public void opensFromTheLauncherAndShowsItsExpandedPlaylist() throws Exception {
        open(new Intent());
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
        }
        assertEquals("[Tone One, Tone Two, Remote Tone, Live Stream, Episode 1, Episode 2]", rows.toString());
        assertEquals("Tone One", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceItsListArrivesWhileThePlayerIsStopped() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("[PLAY 1]", played.toString());
    }
}
