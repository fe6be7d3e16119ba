/*
 * Immutable holder pairing an account name with the service it was authorized for and the auth
 * token obtained.
 */
package com.larvalabs.slidescreen.accounts;

public class AccountInfo {

    private String name;
    private String service;
    private String token;

    public AccountInfo(String name, String service, String token) {
        this.name = name;
        this.service = service;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public String getService() {
        return service;
    }

    public String getToken() {
        return token;
    }

}
