// Stand-in for a Play Games saved game, not the real library: an opened snapshot that
// SnapshotsClient commits, discards or picks when resolving a conflict.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();

    SnapshotMetadata getMetadata();
}
