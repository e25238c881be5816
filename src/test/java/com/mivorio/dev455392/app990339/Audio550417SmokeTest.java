package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio550417SmokeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio550417> controller;

    /** The system hands a binding screen the binder AudioService answers; the player knows the tones. */
    @Before
    public void startTheHostAndThePlayer() throws Exception {
        TestMediaHost.ensureRunning();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = context.getAssets().openFd("Audio550417/tone_2.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        fd.close();
    }

    /** Closes the screen, so that nothing of it runs on into the next test. */
    @After
    public void closeTheScreen() {
        controller.pause().stop().destroy();
    }

    /** Opens the screen as a user does: the launcher's entry clicked, the activity it starts shown. */
    private Audio550417 openFromLauncher(Intent extras) throws Exception {
        MivorioActivity launcher = LauncherTest.startFromLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(Audio550417.class));
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        controller = Robolectric.buildActivity(Audio550417.class, intent).setup();
        return controller.get();
    }

    /** Hands each service the intents the screen started for it, as the system would, and lets the broadcasts arrive. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio550417_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio550417_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                this.service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listShowsThePlaylistExpandedFromTheFeed() throws Exception {
        Audio550417 screen = openFromLauncher(new Intent());
        runServices();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        assertEquals("[Tone One, Tone Two, Remote Tone, Live Stream, Episode 1, Episode 2]", titles.toString());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheExpandedListArrives() throws Exception {
        openFromLauncher(new Intent().putExtra("AutoPlayTrack", 1));
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone Two", service.getNowPlayingText());
    }
}
