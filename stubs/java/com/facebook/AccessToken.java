// Stand-in for Facebook sign-in's access token (Facebook's sign-in service can't be had here): no
// sign-in ever completes, so there is never a current token.
package com.facebook;

public class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
