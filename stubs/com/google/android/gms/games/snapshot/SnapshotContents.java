package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games' SnapshotContents: the bytes of an open snapshot.
 */
public class SnapshotContents {

    byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public void writeBytes(byte[] content) {
        data = content.clone();
    }
}
