// Stand-in for Firebase Cloud Messaging (firebase-messaging, served here only without this API): keeps the
// topics this device joined.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized void subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) throw new IllegalArgumentException("Invalid topic: " + topic);
        topics.add(topic);
    }

    /** The topics joined so far (for tests and tries). */
    public synchronized Set<String> getSubscribedTopics() { return new TreeSet<>(topics); }
}
