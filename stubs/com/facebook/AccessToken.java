// Stand-in for the Facebook SDK's AccessToken (sign-in service, not rebuilt): the signed-in
// account as the sign-in screen returned it.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
