// Stand-in for Facebook sign-in's callback manager (Facebook's sign-in service can't be had here):
// no sign-in screen is started, so no result comes back for it to pass on.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
