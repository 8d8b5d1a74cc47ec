// Stand-in for google-api-client-android's GoogleAccountCredential. Sign-in here is local: the
// token of the selected account is "local-<account name>"; without an account, requests fail.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential {
    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName == null || accountName.isEmpty() ? null : accountName; // no such account
        return this;
    }

    public String getToken() throws IOException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IOException("No account selected");
        }
        return "local-" + accountName;
    }
}
