package com.draviria.apple1.assistant;

/**
 * Reports device registration as done, started with its phrase, or cleared.
 */
public interface RegistrationListener {
    void onDeviceRegistered();

    void onRegistrationStarted(String phrase);

    void onRegistrationCleared();
}
