/*
 * Stand-in for the push library's instance id, which cannot be had here: one token per install,
 * the last one handed to the messaging service, or a new random one until then.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Already complete with the current token; the library's task may finish later,
     * asynchronously.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String current = token;
        return Task.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    public void setToken(String token) {
        this.token = token;
    }
}
