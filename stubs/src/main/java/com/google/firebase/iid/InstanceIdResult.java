/*
 * Stand-in for the push library's instance id result, which cannot be had here.
 */
package com.google.firebase.iid;

/**
 * Lacks the library's getId(); only the token is offered.
 */
public interface InstanceIdResult {
    String getToken();
}
