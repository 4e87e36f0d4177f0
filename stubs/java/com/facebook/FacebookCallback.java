// Stand-in for Facebook sign-in's result callback (Facebook's sign-in service can't be had here).
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
