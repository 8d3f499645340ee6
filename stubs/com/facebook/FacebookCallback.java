package com.facebook;

/** Plain stand-in of the Facebook SDK's FacebookCallback. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
