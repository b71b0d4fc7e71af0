package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' SnapshotMetadata: the save's name, description and last commit time.
 * The server makes a new one at each commit, so a snapshot that still holds an older one was
 * opened before that commit.
 */
public class SnapshotMetadata {

    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
