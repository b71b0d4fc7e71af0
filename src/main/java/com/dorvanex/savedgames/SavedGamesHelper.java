/*
 * Stores one game save as a Google Play Games snapshot holding a string, and keeps the last loaded
 * or written text in static fields that other code polls. setAppActivity must run first: it stores
 * the activity used to build every snapshot client and reads the useSignIn preference that other
 * helpers check. Each load or write opens the snapshot, passes the open result through
 * processSnapshotOpenResult, which settles conflicts by keeping the newer copy, then reads or
 * commits the bytes. downloadSavedGameData loads asynchronously, while loadSnapshot and writeData
 * block their caller on Tasks.await.
 */
package com.dorvanex.savedgames;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

import org.cocos2dx.cpp.AppActivity;

public class SavedGamesHelper {

    /**
     * Limit on conflict-resolution rounds. Rounds run with retryCount 0 through 10, and the round
     * at 10 ends in an exception once its resolveConflict completes, whatever that call returns.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    /**
     * Passed as the maximum snapshot count to the picker, so with 1 the picker lists at most one
     * save.
     */
    private static int maxNumberOfSavedGamesToShow = 1;

    /**
     * Snapshot name used by loadSnapshotData and writeData; downloadSavedGameData takes its name
     * as a parameter instead.
     */
    public static String mCurrentSaveName = "Antibored_Save";
    public static final int RC_SAVED_GAMES = 9009;

    private static AppActivity mActivity;

    /**
     * Raised once snapshot bytes are read, and cleared by setAppActivity; while it is true,
     * showSavedGamesUI does nothing.
     */
    static boolean mDataValid = false;
    /**
     * Set by showSavedGamesUI so the picker opens only once; only setAppActivity clears it.
     */
    static boolean mDataOpening = false;
    /**
     * Last save text loaded or passed to writeData, replaced as whole strings.
     */
    static String mData = null;

    /**
     * Loaded from default shared preferences in setAppActivity; the achievement and analytics
     * helpers return early while it is false.
     */
    public static boolean useSignIn = false;
    /**
     * Becomes true once setAppActivity has read the preference, so callers can tell a real false
     * from one not yet loaded.
     */
    public static boolean useSignInValid = false;

    /**
     * Opens the named snapshot, creating it if absent. Conflicts that still come back are resolved
     * by processSnapshotOpenResult. mData is set twice: first from the raw bytes in the default
     * charset, then again as UTF-8 when the chain completes. The snapshot is discarded once read.
     */
    public static void downloadSavedGameData(final String fileName) {
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

        if (snapshotsClient == null) return;

        // With creation enabled, opening a name that does not exist yet gives an empty snapshot
        // instead of an error.
        boolean createIfNotFound = true;

        // Open the saved game using its name.
        snapshotsClient.open(fileName, createIfNotFound, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Error while opening snapshot: ", e);
                    }
                })
                .continueWith(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                            @Override
                            public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws IOException, InterruptedException, ExecutionException {
                                // Extract the raw data from the snapshot.
                                Task<Snapshot> resolveTask = processSnapshotOpenResult(task.getResult(), 0);
                                // A snapshot with no conflict arrives as an already completed
                                // task, so the wait happens only when resolveConflict calls are
                                // still pending.
                                if (!resolveTask.isComplete()) {
                                    Tasks.await(resolveTask);
                                }
                                // getResult rethrows a failed resolution, including the
                                // retry-limit exception, which fails the chained task and leads to
                                // the logging branch in onComplete.
                                Snapshot mySnapshot = resolveTask.getResult();
                                if (mySnapshot != null) {
                                    mDataValid = true;
                                    byte[] saveBytes = mySnapshot.getSnapshotContents().readFully();
                                    mData = new String(saveBytes);
                                    snapshotsClient.discardAndClose(mySnapshot);
                                    return saveBytes;
                                } else {
                                    writeData("");
                                    return null;
                                }
                            }
                        })
                .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(Task<byte[]> task) {
                        // The bytes are decoded again as UTF-8, replacing the default-charset
                        // string set inside the continuation.
                        if (task.isSuccessful()) {
                            byte[] saveBytes = task.getResult();
                            try {
                                mData = new String(saveBytes, "UTF-8");
                                mDataValid = true;
                            } catch (UnsupportedEncodingException ex) {
                                Log.d(TAG,
                                        "Failed to deserialize save game data: "
                                                + ex.getMessage());
                            }
                        } else {
                            // Reached when the open failed, reading the contents threw
                            // IOException, or conflict resolution gave up.
                            Exception ex = task.getException();
                            Log.d(TAG, "Failed to load saved game data: " + (ex != null ? ex.getMessage() : "UNKNOWN"));
                        }
                    }
                });
    }

    /**
     * Returns whether or not the user's data has been loaded. If the value is false, then the app
     * has not yet finished asynchronously loading the data from Play Games.
     *
     * @return Whether or not the user's data has been loaded.
     */
    public static boolean isDataValid() {
        return mDataValid;
    }

    /**
     * Blocks the calling thread until the snapshot is opened and read. Tasks.await throws if
     * called on the main thread. Errors from the wait are only printed, and "" is returned if the
     * open or read failed. mDataValid ends true even when decoding fails, with mData set to "".
     */
    public static String loadSnapshot() {
        Task<byte[]> tsk = loadSnapshotData();
        try {
            Tasks.await(tsk);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null result comes from loadSnapshotData when reading the contents threw IOException; a
        // failed open or resolution shows up as an unsuccessful task. Both cases return "".
        if (!tsk.isSuccessful() || tsk.getResult() == null) {
            return "";
        }

        try {
            mData = new String(tsk.getResult(), "UTF-8");
            mDataValid = true ;
        } catch (UnsupportedEncodingException ex) {
            Log.d(TAG, "Failed to deserialize save game data: " + ex.getMessage());
            mData = "";
            mDataValid = true ;
        }
        return mData;
    }

    /**
     * Conflicts are resolved by processSnapshotOpenResult. mDataValid is raised before reading. It
     * is lowered again and null returned if reading the contents throws IOException; otherwise the
     * snapshot is discarded once read.
     */
    static Task<byte[]> loadSnapshotData() {
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
        // Chain: open the snapshot named by mCurrentSaveName (creating it if absent), settle any
        // conflict, then read the bytes. Each step's getResult rethrows an earlier failure, so a
        // failure reaches the returned task.
        return snapshotsClient.open(mCurrentSaveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Error while opening Snapshot.", e);
                    }
                }).continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // Recursion starts at retry 0; the returned task finishes only after all
                        // conflict rounds are done.
                        return processSnapshotOpenResult(task.getResult(), 0);
                    }
                }).continueWith(new Continuation<Snapshot, byte[]>() {
                    @Override
                    public byte[] then(Task<Snapshot> task) {
                        Snapshot snapshot = task.getResult();

                        try {
                            // Extract the raw data from the snapshot.
                            mDataValid = true;
                            byte[] saveBytes = snapshot.getSnapshotContents().readFully();
                            // The snapshot is closed without committing, so reading leaves the
                            // stored save unchanged.
                            snapshotsClient.discardAndClose(snapshot);
                            return saveBytes;
                        } catch (IOException e) {
                            mDataValid = false;
                            Log.e(TAG, "Error while reading Snapshot.", e);
                        } return null;
                    }
                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(Task<byte[]> task) {
                    }
                });
    }


    /**
     * Turns an open result into a Task of the snapshot. A clean result is wrapped at once; a
     * conflict is settled with resolveConflict, whose own result is fed back in with retryCount +
     * 1, since resolving can bring up a further conflict.
     */
    static Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result,
                                                    final int retryCount) {

        // Wrapping the data in a completed task lets every caller chain or await in the same way,
        // whether or not a conflict occurred.
        if (!result.isConflict()) {
            // There was no conflict, so return the result of the source.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            return source.getTask();
        }

        // There was a conflict.  Try resolving it.
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
        Snapshot resolvedSnapshot = snapshot;

        // Strict less-than, so ties keep conflict.getSnapshot(). For example, timestamps 1000
        // against 2000 pick the conflicting snapshot, while 1500 against 1500 keeps the first.
        if (snapshot.getMetadata().getLastModifiedTimestamp()
                < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolvedSnapshot = conflictSnapshot;
        }

        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

        String conflictId = conflict.getConflictId();
        // The chosen snapshot is sent back under the conflict's id; the next round checks whether
        // that settled it.
        return snapshotsClient.resolveConflict(conflictId, resolvedSnapshot)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                    return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                                } else {
                                    throw new Exception("Could not resolve snapshot conflicts");
                                }
                            }
                        });
    }


    /**
     * Resetting both flags lets a new activity load the save again and reopen the picker;
     * mActivity must be assigned before the preference lookup, which uses it as the context.
     */
    public static void setAppActivity(AppActivity activity) {
        mDataOpening = false;
        mDataValid = false;
        mActivity = activity;

        // Defaults to false when the preference has never been stored.
        useSignIn = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("useSignIn", false);
        useSignInValid = true;
    }

    public static void showSavedGamesUI() {
        // Once a picker has been requested, further calls do nothing until setAppActivity runs
        // again, even if the picker was dismissed.
        if (mDataOpening || mDataValid) return;
        mDataOpening = true;
        // Arguments are the title, allowing the add button, disallowing deletion, and the cap from
        // maxNumberOfSavedGamesToShow.
        Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                .getSelectSnapshotIntent(
                        "See My Saves",
                        true,
                        false,
                        maxNumberOfSavedGamesToShow)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_SAVED_GAMES);
                    }
                });
    }

    public static boolean useSignIn() {
        return useSignIn;
    }
    public static boolean useSignInValid() {
        return useSignInValid;
    }


    public static void writeData(String data) {
        // An empty string is ignored, so the writeData("") calls in the load and write paths store
        // nothing.
        if ("".equals(data)) return;

        // mData changes before the commit, so it shows the new text even if the commit later
        // fails.
        mData = data;
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

        try {
            // The caller blocks only until the open finishes, not until the write is committed,
            // and Tasks.await throws if it is called on the main thread. This open has no explicit
            // resolution policy, unlike the two load paths.
            Tasks.await(snapshotsClient
                    .open(mCurrentSaveName, true)
                    .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(final Task<SnapshotsClient.DataOrConflict<Snapshot>> last) {
                            // Listeners added without an executor run on the main thread, where
                            // Tasks.await is not allowed, so resolution and writing move to a new
                            // thread.
                            Runnable resolveAndWrite = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Task<Snapshot> task = processSnapshotOpenResult(last.getResult(), 0);
                                        if (!task.isComplete()) {
                                            Tasks.await(task);
                                        }
                                        Snapshot mySnapshot = task.getResult();
                                        if (mySnapshot != null) {
                                            // String.getBytes uses the platform default charset,
                                            // which on Android is UTF-8, the same charset the load
                                            // paths decode with.
                                            writeSnapshot(mySnapshot, data.getBytes(), "At least it's not boring...");
                                        } else {
                                            writeData("");
                                        }
                                    } catch (ExecutionException e) {
                                        // Failures here are only printed; the caller of writeData
                                        // has already returned and is never told.
                                        e.printStackTrace();
                                    } catch (RuntimeExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            new Thread(resolveAndWrite).start();
                        }
                    }));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the snapshot's contents with the given bytes, sets its description, and commits and
     * closes it; writeData does not use the returned task, so commit errors go unobserved.
     */
    private static Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data, String desc) {

        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(data);

        // Create the change operation
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();

        // The description is stored in the snapshot metadata next to the data.
        builder.setDescription(desc);

        SnapshotMetadataChange metadataChange = builder.build();

        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

        // Commit the operation
        return snapshotsClient.commitAndClose(snapshot, metadataChange);
    }
}
