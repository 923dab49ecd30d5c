// Stand-in for the Google sign-in entry point, not the real library: reads the outcome of
// the sign-in screen from its result intent.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    // A result without a player id (or no result at all) is a failed sign-in.
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        String playerId = data == null ? null : data.getStringExtra(GoogleSignIn.EXTRA_PLAYER_ID);
        return new GoogleSignInResult(playerId == null ? null : new GoogleSignInAccount(playerId));
    };

    private Auth() {
    }
}
