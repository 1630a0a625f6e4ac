/*
 * Receives a query outcome on the main thread; result is null on SERVER_ERROR.
 */
package com.evlerio.home.sdk;

public interface QueryCallback<T> {
    public void onQueryBack(DkHomeAgent agent, int errorCode, T result);
}
