// Stand-in for the Google sign-in client, not the real library: silent sign-in finds the
// player remembered by an earlier sign-in screen in this application.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        String playerId = GoogleSignIn.rememberedPlayers(context).getString(GoogleSignIn.KEY_PLAYER_ID, null);
        if (playerId == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(playerId));
    }

    /**
     * This intent targets the app's own package, unlike the real client's, which opens Google's
     * sign-in screen.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.getPackageName());
    }
}
