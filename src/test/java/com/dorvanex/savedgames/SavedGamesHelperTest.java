/*
 * Exercises the saved-games helper against the in-memory snapshot store the stub clients keep:
 * writing and loading a save, downloading it into mData, opening the save selection screen, and
 * resolving conflicts. loadSnapshot and writeData block until task listeners on the main looper
 * run, so offMain calls them on another thread while the test thread drives the looper. writeData
 * returns before its commit lands, so assertSaved polls. The conflict tests hand
 * processSnapshotOpenResult made-up conflicts and retry counts directly.
 */
package com.dorvanex.savedgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesHelperTest {

    /**
     * Runs a blocking call off the main thread, as the native side does, while the main looper
     * runs the task listeners it waits on.
     */
    private static void offMain(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // The looper is driven only from this thread, so without idle here the other thread would
        // wait on its listeners forever; join(5) waits at most 5 ms between rounds.
        while (thread.isAlive()) {
            TestApp.idle();
            thread.join(5);
        }
        // A final idle runs listeners posted just before the thread ended.
        TestApp.idle();
    }

    private static String load() throws InterruptedException {
        // A one-element array lets the anonymous Runnable hand back its result, since a local it
        // captures must be final.
        final String[] loaded = new String[1];
        offMain(new Runnable() {
            @Override
            public void run() {
                loaded[0] = SavedGamesHelper.loadSnapshot();
            }
        });
        return loaded[0];
    }

    private static void write(final String text) throws InterruptedException {
        offMain(new Runnable() {
            @Override
            public void run() {
                SavedGamesHelper.writeData(text);
            }
        });
    }

    /**
     * writeData returns before its commit, so the save is read until it holds the text.
     */
    private static void assertSaved(String text) throws InterruptedException {
        // Reads every 10 ms for up to 5000 ms; the assertion then reports the last read.
        long deadline = System.currentTimeMillis() + 5000;
        String loaded = load();
        while (!text.equals(loaded) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            loaded = load();
        }
        assertEquals(text, loaded);
    }

    /**
     * The modified time decides which side of a made-up conflict counts as newer.
     */
    private static Snapshot snapshot(String name, long modified, String text) {
        return new Snapshot(new SnapshotMetadata(name, null, modified),
                new SnapshotContents(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Task<Snapshot> task) throws Exception {
        return new String(task.getResult().getSnapshotContents().readFully(), StandardCharsets.UTF_8);
    }

    @Test
    public void writeDataSavesAndLoadSnapshotReadsItBack() throws Exception {
        TestApp.start(true);

        write("level 3");
        assertSaved("level 3");
        assertTrue(SavedGamesHelper.isDataValid());

        // An empty write must change neither the stored save nor mData.
        write("");
        assertEquals("level 3", load());
        assertEquals("level 3", SavedGamesHelper.mData);
    }

    @Test
    public void downloadSavedGameDataLoadsTheSave() throws Exception {
        TestApp.start(true);
        write("level 7");
        assertSaved("level 7");
        // Restarting and clearing mData makes the download fill it from the store rather than from
        // the earlier write.
        TestApp.start(true);
        SavedGamesHelper.mData = null;

        // Its result arrives through main-looper listeners, hence the idle.
        SavedGamesHelper.downloadSavedGameData("Antibored_Save");
        TestApp.idle();

        assertEquals("level 7", SavedGamesHelper.mData);
        assertTrue(SavedGamesHelper.isDataValid());
    }

    @Test
    public void showSavedGamesUIStartsTheSelectionOnce() {
        AppActivity activity = TestApp.start(true);

        SavedGamesHelper.showSavedGamesUI();
        TestApp.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9009, started.requestCode);
        assertEquals("See My Saves", started.intent.getStringExtra("title"));

        // A second call starts no screen.
        SavedGamesHelper.showSavedGamesUI();
        TestApp.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void writeDataResolvesAConflictWithAnotherDevice() throws Exception {
        AppActivity activity = TestApp.start(true);
        // Plays a second device: it opens the save while it holds level 1, and its commit after
        // level 2 is stale, so the store keeps it as a conflict beside level 2 and the next write
        // must resolve it.
        SnapshotsClient otherDevice =
                Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        write("level 1");
        assertSaved("level 1");
        Snapshot opened = otherDevice.open("Antibored_Save", true).getResult().getData();
        write("level 2");
        assertSaved("level 2");
        opened.getSnapshotContents().writeBytes("level 2 elsewhere".getBytes(StandardCharsets.UTF_8));
        otherDevice.commitAndClose(opened, new SnapshotMetadataChange.Builder().build());

        write("new");

        assertSaved("new");
    }

    @Test
    public void conflictKeepsTheNewerSnapshotAndTheServersOnATie() throws Exception {
        TestApp.start(true);
        // Server side modified at 2000 against device sides at 3000, 1000 and 2000: the device
        // wins only when strictly newer, so a tie keeps the server's.
        Snapshot server = snapshot("rules", 2000, "server");

        Task<Snapshot> newer = SavedGamesHelper.processSnapshotOpenResult(new SnapshotsClient.DataOrConflict<Snapshot>(
                null, new SnapshotsClient.SnapshotConflict("rules", server, snapshot("rules", 3000, "device"))), 0);
        Task<Snapshot> older = SavedGamesHelper.processSnapshotOpenResult(new SnapshotsClient.DataOrConflict<Snapshot>(
                null, new SnapshotsClient.SnapshotConflict("rules", server, snapshot("rules", 1000, "device"))), 0);
        Task<Snapshot> tie = SavedGamesHelper.processSnapshotOpenResult(new SnapshotsClient.DataOrConflict<Snapshot>(
                null, new SnapshotsClient.SnapshotConflict("rules", server, snapshot("rules", 2000, "device"))), 0);
        TestApp.idle();

        assertEquals("device", text(newer));
        assertEquals("server", text(older));
        assertEquals("server", text(tie));
    }

    @Test
    public void conflictFailsOnceTheRetriesAreSpent() {
        TestApp.start(true);
        SnapshotsClient.DataOrConflict<Snapshot> conflict = new SnapshotsClient.DataOrConflict<Snapshot>(
                null, new SnapshotsClient.SnapshotConflict("retries", snapshot("retries", 1, "a"), snapshot("retries", 2, "b")));

        // A retry count of 9 still resolves, while 10 fails with the message below.
        Task<Snapshot> lastTry = SavedGamesHelper.processSnapshotOpenResult(conflict, 9);
        Task<Snapshot> spent = SavedGamesHelper.processSnapshotOpenResult(conflict, 10);
        TestApp.idle();

        assertTrue(lastTry.isSuccessful());
        assertFalse(spent.isSuccessful());
        assertEquals("Could not resolve snapshot conflicts", spent.getException().getMessage());
    }
}
