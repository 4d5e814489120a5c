// Stand-in for the Facebook SDK's Profile (sign-in service, not rebuilt): no profile service
// here, so there is no current profile and the app takes the name from the "me" request.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private final String name;

    private Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return null;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }
}
