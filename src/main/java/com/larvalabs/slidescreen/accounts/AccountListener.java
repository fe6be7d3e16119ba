/*
 * Callback receiving an AccountInfo, or null when no token was obtained.
 */
package com.larvalabs.slidescreen.accounts;

public interface AccountListener {

    void accountAuthenticated(AccountInfo accountInfo);

}
