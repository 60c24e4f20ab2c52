/*
 * Stand-in for the tasks library's listener, which cannot be had here.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
