/*
 * Robolectric tests that launch MainActivity and drive it through its views: recording with the
 * mic button, listing seeded recordings, playing a row and removing one by swipe. Before each
 * test, launch clears the ValueChecker instance, registers MediaStoreProvider under the "media"
 * authority and builds the activity through resume. Recordings are seeded as empty files plus
 * MediaStore rows, and grant then answers the pending permission request so the list loads. row
 * and assertRow idle the main looper first so the adapter has bound its views. Timed behaviour,
 * such as the counter and the end of playback, is advanced with ShadowLooper instead of real
 * waiting.
 */
package com.pellato.voicerecorder.android.ui;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pellato.voicerecorder.android.R;
import com.pellato.voicerecorder.android.utility.ValueChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What a user does in the app, each run from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: assertArrayEquals compares element by element against the requested array,
     * and grant answers results in this same order.
     */
    private static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
    /**
     * Relative to external storage; recordings must sit under this folder to be listed, while a
     * file elsewhere such as /Music/song.mp3 is left out.
     */
    private static final String AUDIO = "/Acme/VoiceRecorder/Audio/";

    private MainActivity activity;

    @Before
    public void launch() {
        // Clears any ValueChecker instance an earlier test left, so each test starts without one.
        ValueChecker.setInstance(null);
        // Registered before the activity is built, so every MediaStore query from then on reaches
        // the provider's freshly created table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsRecordPanelAndPlaylistAndAsksForPermissions() {
        assertEquals("00:00:00", text(R.id.textView_countTime));
        assertEquals("Tap on mic to start recording", text(R.id.textView_helper));
        assertIcon(R.drawable.ic_mic, activity.findViewById(R.id.button_record));
        assertTrue(activity.findViewById(R.id.recyclerView).isShown());
        // The permissions are asked during launch, before any tap.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantMakesFoldersAndListsAppRecordingsNewestFirst() throws Exception {
        // The dateAdded value sets the order: 200 is newer than 100, so VR-new must be row 0.
        seed(AUDIO + "VR-old.M4A", 100);
        seed(AUDIO + "VR-new.M4A", 200);
        seed("/Music/song.mp3", 300);
        // Storage is denied at first, so the mic asks again and the second grant loads the list again.
        Intent denied = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS).putExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        // The private Activity method is reached through reflection; it reads names and results
        // from the Intent extras and hands them to onRequestPermissionsResult, as the system does
        // after a dialog.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode), from(Intent.class, denied));
        // With storage denied, the mic tap asks for permissions again instead of recording, and
        // grant answers that newer request.
        activity.findViewById(R.id.button_record).performClick();
        grant();

        // The grant must create the whole AUDIO folder tree on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), AUDIO).isDirectory());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Two rows, not three: song.mp3 is newest but lies outside AUDIO.
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 0, "VR-new.M4A");
        assertRow(list, 1, "VR-old.M4A");
    }

    @Test
    public void recordThenStopCountsAndAddsTheRecordingOnTop() throws Exception {
        // This seeded row is why the list holds two rows after the recording stops.
        seed(AUDIO + "VR-old.M4A", 100);
        grant();
        ImageButton mic = activity.findViewById(R.id.button_record);

        mic.performClick();
        assertEquals("Audio recording started", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_stop, mic);
        assertEquals("Tap on stop to stop recording", text(R.id.textView_helper));
        // The counter shows whole elapsed seconds: 2500 ms of looper time displays 00:00:02.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("00:00:02", text(R.id.textView_countTime));

        mic.performClick();
        // trim() makes the check ignore leading or trailing whitespace in the toast.
        assertEquals("Audio recording finished", ShadowToast.getTextOfLatestToast().trim());
        assertEquals("00:00:00", text(R.id.textView_countTime));
        assertIcon(R.drawable.ic_mic, mic);
        assertEquals("Tap on mic to start recording", text(R.id.textView_helper));
        // Newest first, so row 0 must be the recording just made; that holds only if its
        // date_added is above the seed's 100.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                null, null, "date_added DESC")) {
            assertTrue(row.moveToFirst());
            assertEquals("VR-Audio", row.getString(row.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            String path = row.getString(row.getColumnIndex(MediaStore.Audio.Media.DATA));
            // The new file is named VR- followed by digits and .M4A inside AUDIO; path is passed
            // as the failure message.
            assertTrue(path, path.matches(".*" + AUDIO + "VR-\\d+\\.M4A"));
            assertEquals("audio/3gpp", row.getString(row.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            assertEquals(2, list.getAdapter().getItemCount());
            // The new recording must appear as row 0, above VR-old.M4A.
            assertRow(list, 0, new File(path).getName());
        }
    }

    @Test
    @Config(shadows = StopFailsRecorder.class)
    public void stopRightAfterStartReleasesTheRecorderAndResetsThePanel() {
        grant();
        ImageButton mic = activity.findViewById(R.id.button_record);

        // No looper time passes between the taps, so stop() comes right after start() and the
        // shadow throws.
        mic.performClick();
        mic.performClick();
        // Idling afterwards proves no leftover counter tick changes the reset 00:00:00 display.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // The exception's message is what reaches the user as a toast.
        assertEquals("stop failed.", ShadowToast.getTextOfLatestToast().trim());
        assertEquals("00:00:00", text(R.id.textView_countTime));
        assertIcon(R.drawable.ic_mic, mic);
        // The recorder must be released even though stop() threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopFailsRecorder.last.getState());
    }

    /** A device's recorder when stop() comes before any audio has arrived. */
    @Implements(MediaRecorder.class)
    public static class StopFailsRecorder extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates shadows, not the test; each new shadow overwrites it,
         * so it holds the recorder created last.
         */
        static StopFailsRecorder last;

        public StopFailsRecorder() {
            last = this;
        }

        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    public void micWithoutPermissionsAsksAgainAndRecordsNothing() {
        // Launch already made one request; the tap must make a new one, so the check compares
        // identity rather than content.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.button_record).performClick();

        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertArrayEquals(PERMISSIONS, again.requestedPermissions);
        // No toast at all shows that recording never started.
        assertNull(ShadowToast.getLatestToast());
        assertIcon(R.drawable.ic_mic, activity.findViewById(R.id.button_record));
    }

    @Test
    public void playButtonPlaysTheRowsFileUntilItEndsOrIsTappedAgain() throws Exception {
        String path = seed(AUDIO + "VR-1.M4A", 100);
        // MediaInfo(3000, 0) gives the shadow player a 3000 ms duration and no preparation delay
        // for this file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        grant();
        ImageButton play = row(activity.findViewById(R.id.recyclerView), 0).findViewById(R.id.imageButton_audioPlay);

        play.performClick();
        // Lets queued callbacks run before the icon is checked.
        ShadowLooper.idleMainLooper();
        assertIcon(R.drawable.ic_stop, play);
        // 3000 ms reaches the end of the media, so completion alone must turn the icon back to
        // play.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertIcon(R.drawable.ic_play, play);

        play.performClick();
        ShadowLooper.idleMainLooper();
        assertIcon(R.drawable.ic_stop, play);
        // A tap during playback must stop it at once, with no looper idling before the check.
        play.performClick();
        assertIcon(R.drawable.ic_play, play);
    }

    @Test
    public void secondTapWhilePreparingLeavesOnePlayer() throws Exception {
        String path = seed(AUDIO + "VR-1.M4A", 100);
        // A 500 ms preparation delay keeps the first player preparing when the second tap arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 500));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        grant();
        ImageButton play = row(activity.findViewById(R.id.recyclerView), 0).findViewById(R.id.imageButton_audioPlay);

        play.performClick();
        play.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each tap created a player; the first must reach END, the state after release(), and only
        // the second plays.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void leftSwipeRemovesTheRecordingAndItsFile() throws Exception {
        seed(AUDIO + "VR-1.M4A", 100);
        // VR-2 has the later date_added, so it is row 0 and the swipe target.
        File gone = new File(seed(AUDIO + "VR-2.M4A", 200));
        grant();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        View first = row(list, 0);
        // Touches go through the row's vertical middle, starting 10 px from the list's right edge.
        float y = first.getY() + first.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a tenth of the width leftward, end 10 px past the left edge, far enough
        // for ItemTouchHelper to take it as a swipe; idling 20 ms between moves lets it handle
        // each one.
        for (int step = 1; step <= 10; step++) {
            x -= list.getWidth() / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y, 0));
        // One second lets the swipe-away animation finish so the removal runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(list, 0, "VR-1.M4A");
        // Both the file on disk and its MediaStore row, matched by _data, must be gone.
        assertFalse(gone.exists());
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[] {gone.getPath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        // The Snackbar's text is found through the design library's view id.
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("VR-2.M4A removed from playlist!", snackbar.getText().toString());
    }

    /**
     * Creates an empty file at the path under external storage and inserts a MediaStore row for
     * it; returns that absolute path, which equals the row's _data.
     */
    private String seed(String relativePath, int dateAdded) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // createNewFile fails when the parent folder does not exist, so the folders are made
        // first.
        file.getParentFile().mkdirs();
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        // assertRow expects this album text in each listed row.
        values.put(MediaStore.Audio.Media.ALBUM, "VR-Audio");
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /** The user's "allow" to the permission request that RecordFragment made at start. */
    private void grant() {
        // The grant is recorded on the shadow application so later permission checks pass; only
        // then is the result delivered for the latest request's code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Runs the work the grant queued, such as loading the list.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // Lets a pending layout bind the views first, since findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(RecyclerView list, int position, String name) {
        View row = row(list, position);
        assertEquals(name, ((TextView) row.findViewById(R.id.textView_audioName)).getText().toString());
        // The text view named for duration is expected to show the seeded album, VR-Audio.
        assertEquals("VR-Audio", ((TextView) row.findViewById(R.id.textView_audioDuration)).getText().toString());
    }

    private static void assertIcon(int drawable, View button) {
        // getCreatedFromResId tells which drawable resource the button's image was loaded from.
        assertEquals(drawable, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
    }
}
