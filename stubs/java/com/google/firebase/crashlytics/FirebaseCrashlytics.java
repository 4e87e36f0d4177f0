// Stand-in for Firebase Crashlytics, Google's crash-report service, which can't be had here:
// keeps the collection flag the app sets from the user's support consent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean collectionEnabled = false;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** For the tests: the flag last set. */
    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
