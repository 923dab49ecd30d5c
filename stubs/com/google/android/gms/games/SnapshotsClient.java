// Stand-in for the Play Games saved-games service, not the real library: each player's
// snapshots live in memory per application, and every conflict is left to the caller.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SnapshotsClient {
    // Application context -> player id -> snapshot name -> entry.
    private static final Map<Context, Map<String, Map<String, Entry>>> SERVERS = new WeakHashMap<>();
    private static int lastConflictId;

    private final Map<String, Entry> entries;

    SnapshotsClient(Context context, String playerId) {
        this.entries = entriesOf(context, playerId);
    }

    /** Test-only: leaves another device's version of a snapshot, conflicting with the stored one. */
    public static void leaveConflict(Context context, String playerId, String name, String text, long modifiedTimestamp) {
        Entry entry = entriesOf(context, playerId).computeIfAbsent(name, key -> new Entry());
        SavedGame version = new SavedGame(name, text.getBytes(StandardCharsets.UTF_8), modifiedTimestamp);
        if (entry.stored == null) {
            entry.stored = version;
        }
        else {
            entry.conflicting = version;
            entry.conflictId = "conflict-" + (++lastConflictId);
        }
    }

    /**
     * The conflictPolicy argument is ignored here, so every conflict comes back to the caller,
     * whereas the real client resolves conflicts itself under any policy other than manual
     * resolution.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean create, int conflictPolicy) {
        if (!create && !entries.containsKey(name)) {
            return Tasks.forException(error("No snapshot named " + name));
        }
        Entry entry = entries.computeIfAbsent(name, key -> new Entry());
        // A snapshot opens again only once its last working copy is committed or discarded.
        if (entry.opened != null && !entry.opened.closed) {
            return Tasks.forException(error("Snapshot " + name + " is already open"));
        }
        if (entry.conflictId == null) {
            entry.opened = entry.stored == null ? new SavedGame(name, new byte[0], 0) : entry.stored.copy();
            return Tasks.forResult(new DataOrConflict<Snapshot>(entry.opened, null));
        }
        return Tasks.forResult(new DataOrConflict<Snapshot>(null,
                new SnapshotConflict(entry.conflictId, entry.stored.copy(), entry.conflicting.copy())));
    }

    /**
     * The metadata change is ignored here, while the real client applies it to the stored
     * snapshot's metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SavedGame copy = (SavedGame) snapshot;
        if (!copy.close()) {
            return Tasks.forException(error("Snapshot already closed"));
        }
        return Tasks.forResult(entries.computeIfAbsent(copy.name, key -> new Entry()).store(copy));
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        ((SavedGame) snapshot).close();
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        SavedGame copy = (SavedGame) snapshot;
        Entry entry = entries.get(copy.name);
        if (entry == null || !conflictId.equals(entry.conflictId)) {
            return Tasks.forException(error("No open conflict " + conflictId));
        }
        copy.close();
        entry.conflicting = null;
        entry.conflictId = null;
        entry.opened = entry.store(copy).copy();
        return Tasks.forResult(new DataOrConflict<Snapshot>(entry.opened, null));
    }

    private static synchronized Map<String, Entry> entriesOf(Context context, String playerId) {
        return SERVERS.computeIfAbsent(context.getApplicationContext(), key -> new HashMap<>())
                .computeIfAbsent(playerId, key -> new HashMap<>());
    }

    private static ApiException error(String message) {
        return new ApiException(new Status(CommonStatusCodes.ERROR, message));
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        private DataOrConflict(T data, SnapshotConflict conflict) {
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

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        private SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }

    // The stored version of a snapshot, and a conflicting one left by another device.
    private static final class Entry {
        SavedGame stored;
        SavedGame conflicting;
        String conflictId;
        SavedGame opened;

        // Each stored version is stamped later than the one it replaces.
        SavedGame store(SavedGame copy) {
            long after = stored == null ? 0 : stored.modified + 1;
            stored = new SavedGame(copy.name, copy.bytes, Math.max(System.currentTimeMillis(), after));
            return stored;
        }
    }

    // A stored version, or an opened working copy of one until it is closed.
    private static final class SavedGame implements Snapshot, SnapshotContents, SnapshotMetadata {
        final String name;
        final long modified;
        byte[] bytes;
        boolean closed;

        SavedGame(String name, byte[] bytes, long modified) {
            this.name = name;
            this.bytes = bytes.clone();
            this.modified = modified;
        }

        SavedGame copy() {
            return new SavedGame(name, bytes, modified);
        }

        boolean close() {
            boolean wasOpen = !closed;
            closed = true;
            return wasOpen;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return this;
        }

        @Override
        public long getLastModifiedTimestamp() {
            return modified;
        }

        @Override
        public boolean writeBytes(byte[] content) {
            if (closed) {
                return false;
            }
            bytes = content.clone();
            return true;
        }

        @Override
        public byte[] readFully() throws IOException {
            if (closed) {
                throw new IOException("Snapshot " + name + " is closed");
            }
            return bytes.clone();
        }
    }
}
