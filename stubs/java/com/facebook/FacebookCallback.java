package com.facebook;

/**
 * Stand-in for Facebook's login callback (a sign-in service, not rebuilt here).
 */
public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
