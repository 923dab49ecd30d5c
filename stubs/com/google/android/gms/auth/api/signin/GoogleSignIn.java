// Stand-in for Google sign-in, not the real library: the sign-in screen is answered by the
// host, and a player who signs in there is remembered by the application.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.standin.SIGN_IN";
    public static final String EXTRA_PLAYER_ID = "player_id";
    static final String KEY_PLAYER_ID = "player_id";

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here, unlike the real library, whose client signs in with the scopes
     * they request.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    /**
     * Test-only: plays the player on the sign-in screen. Signing in as playerId remembers the player
     * and returns the screen's result intent; a null playerId cancels and returns null.
     */
    public static Intent answerSignInScreen(Context context, String playerId) {
        if (playerId == null) {
            return null;
        }
        rememberedPlayers(context).edit().putString(KEY_PLAYER_ID, playerId).commit();
        return new Intent().putExtra(EXTRA_PLAYER_ID, playerId);
    }

    static SharedPreferences rememberedPlayers(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
    }
}
