// Stand-in for Firebase Cloud Messaging, Google's push service, which can't be had here:
// keeps the set of topics the app subscribes to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** For the tests: the topics subscribed now. */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
