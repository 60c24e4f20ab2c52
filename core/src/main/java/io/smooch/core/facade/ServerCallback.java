/*
 * One-method callback that hands back a result of type T.
 */
package io.smooch.core.facade;

public interface ServerCallback<T> {
    void onResponse(T response);
}
