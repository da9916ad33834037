package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's login result. The login's token is AccessToken's current one.
 */
public class LoginResult {
}
