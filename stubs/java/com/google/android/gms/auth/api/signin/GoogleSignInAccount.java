// Stand-in for Play services' GoogleSignInAccount: a local account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }
}
