package com.larvalabs.slidescreen;

import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part: on a phone the Google authenticator hands out a token again after the app
 * invalidates a cached one; Robolectric's account manager has no authenticator, so here the token
 * the phone holds for the account stays valid.
 */
@Implements(AccountManager.class)
public class ShadowAuthenticator extends ShadowAccountManager {

    /**
     * Left empty so the cached token stays valid and the next request returns the same token.
     */
    @Implementation
    @Override
    protected void invalidateAuthToken(String accountType, String authToken) {
    }
}
