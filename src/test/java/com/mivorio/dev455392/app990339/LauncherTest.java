/*
 * Starts the activity that the manifest marks as MAIN/LAUNCHER and checks that its list shows one
 * row per screen in MainActivity, each row being that screen's title, printing the rows as it
 * goes.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the app as its users do: the manifest's MAIN/LAUNCHER activity; prints what it lists. */
    static MivorioActivity startFromLauncher() throws ClassNotFoundException {
        // Resolves the package's MAIN/LAUNCHER activity the way a launcher does; the result is
        // null when the manifest declares none.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        // asSubclass throws ClassCastException if the launcher activity is not a MivorioActivity.
        Class<? extends MivorioActivity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(MivorioActivity.class);
        // setup takes the activity through create, start and resume, so its list is filled before
        // it is read.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void launcherListsTheScreens() throws Exception {
        // the playlists' remote tracks, feeds and live stream come from the media host stand-in
        TestMediaHost.ensureRunning();
        MivorioActivity launcher = startFromLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        System.out.println("Started " + launcher.getClass().getSimpleName() + " (" + launcher.getTitle() + "), listing:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        // The row count must equal the number of screens, and row i must show the string for
        // SCREEN_TITLES[i].
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(launcher.getString(MainActivity.SCREEN_TITLES[i]), list.getItemAtPosition(i));
        }
    }
}
