// Stand-in for the Google sign-in API, not the real library: turns the sign-in screen's
// result intent into a sign-in result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
