/*
 * Callback pair through which AccountUtils reports a token fetch's outcome.
 */
package com.larvalabs.larvalibs.googleauth;

public interface AccountListener {

    void accountAuthenticated(AccountInfo accountInfo);
    void accountAuthenticationFailed(AccountInfo accountInfo);

}
