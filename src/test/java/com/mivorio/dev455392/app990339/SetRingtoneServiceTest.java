/*
 * Checks that SetRingtoneService copies an asset or remote track into the public folder for the
 * requested sound type, registers it in the media store and makes it the default for that type, or
 * broadcasts one error and changes nothing. FakeMediaStore records inserted rows under the media
 * store authority, so each default URI can be traced back to its row. set runs the service's
 * handler on the test thread and returns its single broadcast; assertSetAs follows the default URI
 * to its row and the copied file.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String P = "com.mivorio.dev455392.app990339.SetRingtoneService.";

    /** The media store as far as the service and RingtoneManager use it (the host's part). */
    public static class FakeMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids start at 1: the first insert returns id 1, which is index 0 in rows.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Looks up the row by id minus 1 and returns its MIME type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMediaStore mediaStore;

    @Before
    public void setUp() throws Exception {
        TestMediaHost.ensureRunning();
        // Registering under MediaStore.AUTHORITY sends the service's and RingtoneManager's media
        // store calls to this provider.
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Starts the service as the screens do and returns what it broadcasts. */
    private Intent set(AudioItem item, int type) {
        List<Intent> heard = new ArrayList<>();
        // Both the success and the error action are heard, so the test can check which one the
        // service sent.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio550399").putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the copy and registration finish on the test
        // thread before the broadcast is checked.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Delivers the local broadcast the handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one reply is expected per request.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    /** The default for type is the registered copy of the track, in the folder for that type. */
    private void assertSetAs(int type, String directory, String fileName, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The default URI's id leads back to the row the service inserted.
        ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(uri) - 1);
        // The copy keeps the track's file name inside the public folder for the sound type.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // flag names the column, such as IS_RINGTONE or IS_ALARM, that marks the row for this
        // type.
        assertTrue(row.getAsBoolean(flag));
        assertTrue(file.length() > 44); // a WAV header and samples
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() {
        // An asset file name is copied from the app's assets into the ringtones folder.
        Intent reply = set(new AudioItem("tone_1.wav", "Tone 1", null, null, null, null, AudioItem.Type.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", reply.getAction());
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_1.wav",
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void remoteTrackFromTheMediaHostBecomesTheDefaultAlarm() {
        // A remote URL is downloaded from the test media host into the alarms folder, keeping the
        // last path segment as the file name.
        Intent reply = set(new AudioItem("http://localhost:8765/audio/wake.wav", "Wake", null, null, null, null,
                AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM);

        assertEquals(P + "RINGTONE_SET", reply.getAction());
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "wake.wav",
                MediaStore.Audio.AudioColumns.IS_ALARM);
        // Setting the alarm must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreadableTrackGivesErrorAndChangesNoDefault() {
        // The file cannot be fetched, so the service must send an error.
        Intent reply = set(new AudioItem("http://localhost:8765/audio/missing.mp3", "Gone", null, null, null, null,
                AudioItem.Type.REMOTE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "ERROR", reply.getAction());
        assertNotNull(reply.getStringExtra("com.mivorio.dev455392.app990339.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // No row may be inserted when the copy fails.
        assertTrue(mediaStore.rows.isEmpty());
    }
}
