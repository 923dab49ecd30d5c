// Stand-in for a Play Games saved-game metadata change, not the real library: the stand-in
// keeps no description or play time, so every change is empty.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
