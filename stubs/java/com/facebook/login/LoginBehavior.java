// Stand-in for Facebook sign-in's choice of sign-in screen (Facebook's sign-in service can't be
// had here).
package com.facebook.login;

public enum LoginBehavior {
    WEB_VIEW_ONLY
}
