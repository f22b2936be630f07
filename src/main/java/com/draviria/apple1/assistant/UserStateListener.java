package com.draviria.apple1.assistant;

/**
 * Reports user registration as started, completed, or no longer present.
 */
public interface UserStateListener {
    void onUserRegistrationStarted();

    void onUserRegistered();

    void onUserUnregistered();
}
