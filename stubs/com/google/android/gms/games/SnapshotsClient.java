package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' SnapshotsClient, backed by the in-memory server: the stored saves by
 * name and, beside a save, a commit that came from a snapshot opened before the save's latest
 * commit (another device's), waiting as a conflict. A conflict's id is the save's name.
 */
public class SnapshotsClient {

    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, Snapshot> SAVES = new HashMap<>();
    private static final Map<String, Snapshot> CONFLICTS = new HashMap<>();

    /**
     * Leaves a waiting conflict to the caller.
     */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        return open(fileName, createIfNotFound, -1);
    }

    /**
     * Opens a copy of the stored save, creating it empty when asked. With
     * RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED a waiting conflict is resolved here, the
     * later-modified side kept; otherwise the answer is the conflict.
     */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        synchronized (SAVES) {
            Snapshot stored = SAVES.get(fileName);
            if (stored == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(new FileNotFoundException("No snapshot named " + fileName));
                }
                stored = new Snapshot(new SnapshotMetadata(fileName, null, System.currentTimeMillis()),
                        new SnapshotContents(new byte[0]));
                SAVES.put(fileName, stored);
            }
            Snapshot conflicting = CONFLICTS.get(fileName);
            if (conflicting != null && conflictPolicy != RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED) {
                return Tasks.forResult(new DataOrConflict<Snapshot>(null,
                        new SnapshotConflict(fileName, opened(stored), opened(conflicting))));
            }
            if (conflicting != null) {
                CONFLICTS.remove(fileName);
                if (conflicting.getMetadata().getLastModifiedTimestamp()
                        > stored.getMetadata().getLastModifiedTimestamp()) {
                    stored = conflicting;
                    SAVES.put(fileName, stored);
                }
            }
            return Tasks.forResult(new DataOrConflict<>(opened(stored), null));
        }
    }

    /**
     * Stores the chosen snapshot as the save named by the conflict id and answers with it opened.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (SAVES) {
            CONFLICTS.remove(conflictId);
            Snapshot chosen = opened(snapshot);
            SAVES.put(conflictId, chosen);
            return Tasks.forResult(new DataOrConflict<>(opened(chosen), null));
        }
    }

    /**
     * Stores the snapshot's contents and the change's description, modified now. A snapshot
     * opened before the save's latest commit becomes a conflict beside it instead.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (SAVES) {
            String name = snapshot.getMetadata().getUniqueName();
            SnapshotMetadata metadata =
                    new SnapshotMetadata(name, change.getDescription(), System.currentTimeMillis());
            Snapshot committed = new Snapshot(metadata, snapshot.getSnapshotContents());
            Snapshot stored = SAVES.get(name);
            if (stored != null && stored.getMetadata() != snapshot.getMetadata()) {
                CONFLICTS.put(name, committed);
            } else {
                SAVES.put(name, committed);
            }
            return Tasks.forResult(metadata);
        }
    }

    /**
     * Closes an opened copy unchanged; the stored save is untouched.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * An intent standing for the save selection screen, with its arguments and the stored saves'
     * names.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        synchronized (SAVES) {
            Intent intent = new Intent("com.google.android.gms.games.SELECT_SNAPSHOT");
            intent.putExtra("title", title);
            intent.putExtra("allowAddButton", allowAddButton);
            intent.putExtra("allowDelete", allowDelete);
            intent.putExtra("maxSnapshots", maxSnapshots);
            intent.putStringArrayListExtra("names", new ArrayList<>(SAVES.keySet()));
            return Tasks.forResult(intent);
        }
    }

    private static Snapshot opened(Snapshot snapshot) {
        return new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents());
    }

    /**
     * The open snapshot, or the conflict that waits to be resolved.
     */
    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        public DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /**
     * The stored save and the other side's commit, both opened.
     */
    public static class SnapshotConflict {

        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
