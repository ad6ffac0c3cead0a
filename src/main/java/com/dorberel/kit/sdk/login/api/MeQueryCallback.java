/*
 * Receives a me query's result, either an error message or a MeResponse.
 */
package com.dorberel.kit.sdk.login.api;

public interface MeQueryCallback {
    void onError(String message);
    void onResponse(MeResponse response);
}
