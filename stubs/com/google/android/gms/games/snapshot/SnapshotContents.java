// Stand-in for the contents of a Play Games saved game, not the real library: the bytes of
// an opened snapshot, usable until it is closed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    /** Returns false when the snapshot is already closed. */
    boolean writeBytes(byte[] content);

    byte[] readFully() throws IOException;
}
