/*
 * Receives a login's outcome through one failure and one success method.
 */
package com.dorberel.kit.sdk.login.api;

import com.dorberel.kit.sdk.login.api.LoginError;

public interface LoginCallback {

  void onLoginFailure(LoginErrorCode errorCode);

  void onLoginSuccess(LoginError loginError);

}
