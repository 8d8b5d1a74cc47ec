// Stand-in for the Facebook SDK's CallbackManager: hands the login activity result to LoginManager.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public void unregisterCallback(int requestCode) {
        handlers.remove(requestCode);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler h = handlers.get(requestCode);
        return h != null && h.onActivityResult(resultCode, data);
    }

    /** Used by LoginManager of the same stand-in. */
    public static void setLoggedIn(String token, String userId, java.util.Collection<String> permissions, String name) {
        AccessToken.setCurrentAccessToken(token == null ? null
                : new AccessToken(token, userId, permissions, System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        Profile.setCurrentProfile(token == null ? null : new Profile(userId, name));
    }
}
