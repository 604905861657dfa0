package com.belriza.api;

/**
 * Credentials used by AuthHelper to sign API requests.
 */
public interface ApiKeystore {
    String getToken();

    String getSecretKey();
}
