/*
 * Mutable holder read by SmoochInternal's constructor: the base URL goes to HttpClientFactory, and
 * the app id and authentication delegate go to SmoochApiClient. Setter calls made after
 * Smooch.init no longer reach the running HTTP and API clients.
 */
package io.smooch.core;

/**
 * What Smooch.init needs to start: the app, the API server it talks to and how it authenticates.
 */
public class Settings {

    private final String appId;
    private String serviceBaseUrl = "http://127.0.0.1:8080";
    /**
     * On unless switched off before init.
     */
    private boolean firebaseCloudMessagingAutoRegistrationEnabled = true;
    /**
     * Stays null unless set, and is passed as is to SmoochApiClient.
     */
    private AuthenticationDelegate authenticationDelegate;

    public Settings(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceBaseUrl() {
        return serviceBaseUrl;
    }

    public void setServiceBaseUrl(String serviceBaseUrl) {
        this.serviceBaseUrl = serviceBaseUrl;
    }

    public boolean isFirebaseCloudMessagingAutoRegistrationEnabled() {
        return firebaseCloudMessagingAutoRegistrationEnabled;
    }

    public void setFirebaseCloudMessagingAutoRegistrationEnabled(boolean enabled) {
        this.firebaseCloudMessagingAutoRegistrationEnabled = enabled;
    }

    public AuthenticationDelegate getAuthenticationDelegate() {
        return authenticationDelegate;
    }

    public void setAuthenticationDelegate(AuthenticationDelegate authenticationDelegate) {
        this.authenticationDelegate = authenticationDelegate;
    }
}
