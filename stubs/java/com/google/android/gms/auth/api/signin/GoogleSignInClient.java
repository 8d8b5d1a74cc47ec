// Stand-in for Play services' GoogleSignInClient. Its sign-in intent carries the local account of
// this device (the setting google.account, "pilot@localhost" by default) back as the result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION = "com.google.android.gms.auth.LOCAL_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        String email = System.getProperty("google.account", "pilot@localhost");
        return new Intent(ACTION).putExtra("email", email).putExtra("name", email.substring(0, email.indexOf('@')));
    }

    public void signOut() {
    }
}
