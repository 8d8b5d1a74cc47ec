// Stand-in for the Facebook SDK's LoginManager. Login is local: the login activity is asked for
// with an intent carrying the local user (setting facebook.account, "pilot" by default); its
// result logs that user in with the permissions asked for.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    static final String ACTION = "com.facebook.LOCAL_LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();
    private LoginBehavior behavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        this.behavior = behavior;
        return this;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        manager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null || !ACTION.equals(data.getAction())) {
                callback.onCancel();
                return true;
            }
            String user = data.getStringExtra("user");
            if (user == null) {
                callback.onError(new FacebookException("login failed"));
                return true;
            }
            ArrayList<String> perms = data.getStringArrayListExtra("permissions");
            CallbackManager.setLoggedIn("local-fb-" + user, user, perms, user);
            callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
            return true;
        });
    }

    public void unregisterCallback(CallbackManager manager) {
        manager.unregisterCallback(REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(ACTION)
                .putExtra("user", System.getProperty("facebook.account", "pilot"))
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("behavior", behavior.name());
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        CallbackManager.setLoggedIn(null, null, null, null);
    }
}
