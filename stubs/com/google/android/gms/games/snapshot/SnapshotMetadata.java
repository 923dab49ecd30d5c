// Stand-in for the metadata of a Play Games saved game, not the real library: only the time
// the stored version was last modified.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    long getLastModifiedTimestamp();
}
