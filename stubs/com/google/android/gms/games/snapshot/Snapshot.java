package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' Snapshot: a save as the server holds it, or an open copy of one.
 */
public class Snapshot {

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    /**
     * Holds a copy of the contents, so an open snapshot and the stored one never share bytes.
     */
    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(contents.data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
