// Stand-in for the Play Games players service, not the real library: the current player is
// the one the account was signed in as.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Returns the account id; Play Games uses distinct player ids.
     */
    public Task<String> getCurrentPlayerId() {
        return Tasks.forResult(account.getId());
    }
}
