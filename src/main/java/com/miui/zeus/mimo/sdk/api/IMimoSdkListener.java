package com.miui.zeus.mimo.sdk.api;

/**
 * Receives the outcome of SDK initialisation: success or failure.
 */
public interface IMimoSdkListener {
    /**
     * Call when sdk init successfully
     */
    void onSdkInitSuccess();

    /**
     * Call when sdk init failed
     */
    void onSdkInitFailed();
}
