/*
 * Signs the player in to Google Play Games and saves or loads UTF-8 strings as named snapshots in
 * that account's cloud storage. Sign-in tries a silent sign-in first and, unless asked to stay
 * silent, falls back to an interactive sign-in intent whose outcome comes back through
 * onActivityResult, where the stored callbacks are picked up again. A successful connection sets
 * account and snapshotsClient at once, and playerId only later, when the player lookup completes.
 * save and load do nothing useful until snapshotsClient is set. init must run on the UI thread
 * before any callback that goes through handler.
 */
package mobi.renvafen.unity.gameCore;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AndroidCloudConnector {
    private static final String LOG_TAG = AndroidCloudConnector.class.getSimpleName();
    /**
     * Request code attached to the sign-in intent; onActivityResult uses it to pick out that
     * intent's result.
     */
    private static final int RC_SIGN_IN = 49952;

    /**
     * Callbacks parked between startSignInIntent and the matching onActivityResult, and cleared
     * there after one use.
     */
    private Runnable onConnectAction;
    private Runnable onConnectFailAction;

    private Activity activity;

    private String playerId;
    private GoogleSignInAccount account;

    /**
     * Each nested conflict resolution passes retryCount + 1; when a resolution finishes with
     * retryCount already at this limit, the load fails instead of going deeper.
     */
    private int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    private GoogleSignInClient signInClient;
    private SnapshotsClient snapshotsClient;

    /**
     * Created by init and null until then, so init must run before any path that posts to it.
     */
    private Handler handler;

    public AndroidCloudConnector(Activity activity) {
        this.activity = activity;

        // Adds the Drive app-folder and games scopes to the default games sign-in, as snapshot
        // storage needs.
        this.signInClient = GoogleSignIn.getClient(this.activity,
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER, Games.SCOPE_GAMES)
                .build());
    }

    /**
     * Results with any other request code are ignored, so the host activity can forward every
     * result here. A cancelled result or a failed sign-in posts the fail action; a success goes on
     * with the stored callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }

        GoogleSignInResult result = null;
        if (resultCode == Activity.RESULT_OK) {
            result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        }

        if (result != null && result.isSuccess()) {
            onClientConnected(result.getSignInAccount(), onConnectAction, onConnectFailAction);
        } else if (onConnectFailAction != null) {
            handler.post(onConnectFailAction);
        }

        // Cleared so that a later result cannot run the callbacks of an earlier request again.
        onConnectAction = null;
        onConnectFailAction = null;
    }

    // Can be used only from UI thread
    public void init() {
        // A Handler made with no arguments binds to the calling thread's Looper, which is why this
        // must run on the UI thread; callbacks posted through it run there.
        this.handler = new Handler();
    }

    // silently = true signs player in only if they previously authorized app
    public void signIn(Runnable onComplete, Runnable onFail) {
        signIn(onComplete, onFail, false);
    }

    /**
     * Passes the same runnable for success and failure, so the caller learns only that the check
     * ended and reads getPlayerId to tell which: it stays null after a failure because signIn
     * resets it first.
     */
    public void checkPlayerConnection(final Runnable onComplete) {
        signIn(onComplete, onComplete, true);
    }

    /**
     * Clears the old connection first, so getPlayerId returns null and save and load bail out
     * until the new connection completes.
     */
    private void signIn(final Runnable onComplete, final Runnable onFail, final boolean silently) {
        playerId = null;
        account = null;
        snapshotsClient = null;
        signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    onClientConnected(task.getResult(), onComplete, onFail);
                }
                else if (!silently) {
                    // Silent sign-in failed, initiate explicit request intent.
                    startSignInIntent(onComplete, onFail);
                }
                else if (onFail != null) {
                    // Runs directly on the listener's thread instead of through handler. The
                    // silent path never shows sign-in UI.
                    onFail.run();
                }
            }
        });
    }

    /**
     * The callbacks go into fields because the outcome arrives later through onActivityResult.
     */
    private void startSignInIntent(Runnable onConnectAction, Runnable onConnectFailAction) {
        Intent intent = signInClient.getSignInIntent();

        this.onConnectAction = onConnectAction;
        this.onConnectFailAction = onConnectFailAction;

        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    private void onClientConnected(GoogleSignInAccount account, final Runnable onComplete, final Runnable onFail) {
        // Compares references: passing the account object that is already stored returns without
        // running onComplete or onFail.
        if (this.account == account) {
            return;
        }

        this.account = account;

        // Set before the player id is known, so save and load can work before onComplete runs.
        snapshotsClient = Games.getSnapshotsClient(activity, this.account);

        Games.getPlayersClient(activity, this.account).getCurrentPlayerId()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String playerId) {
                        AndroidCloudConnector.this.playerId = playerId;

                        if (onComplete != null) {
                            handler.post(onComplete);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (onFail != null) {
                            handler.post(onFail);
                        }
                    }
                });
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * No result is reported. With no connection, or when opening fails, reports a conflict or the
     * write fails, nothing is saved. The true argument creates the snapshot when it does not
     * exist.
     */
    public void save(String snapshotName, final String content) {
        if (snapshotsClient == null) {
            return;
        }

        snapshotsClient.open(snapshotName, true, 3)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        onSnapshotClientOpenedForSave(task, content);
                    }
                });
    }

    private void onSnapshotClientOpenedForSave(Task<SnapshotsClient.DataOrConflict<Snapshot>> task, String content) {
        // snapshotsClient is checked again because a sign-in started after open clears it.
        // Conflicts are not resolved when saving, so in that case the content is not written.
        if (snapshotsClient == null || !task.isSuccessful() || task.getResult().isConflict()) {
            return;
        }

        Snapshot snapshot = task.getResult().getData();
        if (snapshot == null) {
            return;
        }

        // UTF-8, which is what load uses to decode.
        boolean success = snapshot.getSnapshotContents().writeBytes(content.getBytes(StandardCharsets.UTF_8));

        if (!success) {
            snapshotsClient.discardAndClose(snapshot);
        }
        else {
            // An empty metadata change commits the new contents and leaves the metadata as it is.
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
            snapshotsClient.commitAndClose(snapshot, metadataChange);
        }
    }

    /**
     * The chain opens the snapshot, resolves any conflicts, reads the bytes, closes the snapshot,
     * then posts the decoded string or onFail through handler. Without a connection, onFail
     * instead runs at once on the caller's thread.
     */
    public void load(String snapshotName, final StringAction onSuccess, final Runnable onFail) {
        if (snapshotsClient == null) {
            if (onFail != null) {
                onFail.run();
            }

            return;
        }

        snapshotsClient.open(snapshotName, true, 3)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        // Rethrowing makes this continuation's task fail, and that failure carries
                        // through to onFail.
                        if (task.getException() != null) {
                            throw task.getException();
                        }
                        // Conflict resolution starts with a retry count of zero.
                        return resolveLoadConflict(task.getResult(), 0);
                    }
                }).continueWith(new Continuation<Snapshot, byte[]>() {
                    @Override
                    public byte[] then(@NonNull Task<Snapshot> task) throws Exception {
                        if (task.getException() != null) {
                            throw task.getException();
                        }
                        byte[] data = null;
                        try {
                            data = task.getResult().getSnapshotContents().readFully();
                        } catch (IOException e) {
                            // Rethrown so that onFail runs rather than onSuccess with no data.
                            Log.e(LOG_TAG, "Error while reading Snapshot.", e);
                            throw e;
                        } finally {
                            // Only read, so it is closed without committing.
                            snapshotsClient.discardAndClose(task.getResult());
                        }
                        return data;
                    }
                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull final Task<byte[]> task) {
                        // Need to switch to main thread to run this, since this callback
                        // is called from GMS worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (task.isSuccessful()) {
                                    String data = null;
                                    byte[] dataBytes = task.getResult();
                                    if (dataBytes != null) {
                                        // A null byte array is passed on as a null string rather
                                        // than decoded.
                                        data = new String(dataBytes, StandardCharsets.UTF_8);
                                    }

                                    if (onSuccess != null) {
                                        onSuccess.invoke(data);
                                    }
                                }
                                else if (onFail != null) {
                                    onFail.run();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Produces a task of one usable snapshot. With no conflict, the data is wrapped in an already
     * completed task. With a conflict, the copy with the later modification time is kept: for
     * times 1000 and 2000 the conflicting copy wins, and on a tie conflict.getSnapshot() is kept.
     * A resolution can report another conflict, so the result is checked again one level deeper.
     */
    private Task<Snapshot> resolveLoadConflict(SnapshotsClient.DataOrConflict<Snapshot> result, final int retryCount) {
        // Determine if there was a conflict.
        if (!result.isConflict()) {
            // There was no conflict. Return the snapshot.
            TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
            taskCompletionSource.setResult(result.getData());
            return taskCompletionSource.getTask();
        }
        // There was a conflict. Try resolving it.
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        final Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Keep the most recently modified snapshot.
        Snapshot resolveSnapshot =
                snapshot.getMetadata().getLastModifiedTimestamp()
                        < conflictSnapshot.getMetadata().getLastModifiedTimestamp()
                        ? conflictSnapshot : snapshot;

        return snapshotsClient.resolveConflict(conflict.getConflictId(), resolveSnapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>,
                        Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                        // If resolveConflict failed, task.getResult() throws, and the load fails
                        // through onFail.
                        if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            // Recursively attempt again
                            return resolveLoadConflict(task.getResult(), retryCount + 1);
                        }
                        else {
                            // Failed.
                            throw new Exception("Could not resolve snapshot conflicts");
                        }
                    }
                });
    }
}
