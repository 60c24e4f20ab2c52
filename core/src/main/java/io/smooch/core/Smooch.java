/*
 * Static facade holding one SmoochInternal and the Settings it was built from. Every static call
 * besides init delegates to that instance. Before init these calls do nothing or return null, and
 * a callback passed at that point never runs. Calling init again replaces both the instance and
 * the settings outright.
 */
package io.smooch.core;

import android.app.Application;

/**
 * The SDK's entry point: init starts it, and the rest reaches the started instance.
 */
public final class Smooch {

    private static SmoochInternal instance;
    private static Settings settings;

    private Smooch() {
    }

    /**
     * Starts the SDK for the settings' app. The callback, and every observer, learn the
     * InitializationStatus once the config is loaded and the app user is known.
     */
    public static void init(Application application, Settings settings, SmoochCallback callback) {
        // Stored first so getSettings already answers with these settings while the instance is
        // being built.
        Smooch.settings = settings;
        instance = new SmoochInternal(application, settings);
        // Runs after the assignment, so getInstance returns the new instance before init's answers
        // arrive.
        instance.init(callback);
    }

    public static SmoochInternal getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static Conversation getConversation() {
        return instance != null ? instance.getConversation() : null;
    }

    public static void login(String userId, String jwt, SmoochCallback callback) {
        if (instance != null) {
            instance.login(userId, jwt, callback);
        }
    }

    public static void logout(SmoochCallback callback) {
        if (instance != null) {
            instance.logout(callback);
        }
    }

    public static String getFirebaseCloudMessagingProjectId() {
        return instance != null ? instance.getFirebaseCloudMessagingProjectId() : null;
    }

    public static void setFirebaseCloudMessagingToken(String token) {
        if (instance != null) {
            instance.setFirebaseCloudMessagingToken(token);
        }
    }
}
