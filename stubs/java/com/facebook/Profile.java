// Stand-in for the Facebook SDK's Profile of the logged-in (local) user.
package com.facebook;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Profile {
    private static Profile current;
    static final List<ProfileTracker> trackers = new CopyOnWriteArrayList<>();
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            for (ProfileTracker t : trackers) {
                t.onCurrentProfileChanged(old, profile);
            }
        }
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }
}
