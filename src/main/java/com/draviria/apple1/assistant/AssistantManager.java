/*
 * Declares assistant pairing operations. It registers device and user listeners per token, starts
 * device or user pairing, checks the assistant setting, refreshes the register token, and
 * unregisters.
 */
package com.draviria.apple1.assistant;

public interface AssistantManager {

    void addRegistrationListener(RegistrationListener listener, String token);
    void addUserStateListener(UserStateListener listener, String token);

    void startDevicePairing(String token);
    void startUserPairing(String phrase, String token);

    boolean isAssistantEnabled();

    void removeRegistrationListener(RegistrationListener listener, String token);
    void removeUserStateListener(UserStateListener listener, String token);

    void updateRegisterToken(String token);

    void unregisterUser(String token);
    void unregisterDevice(String token);
}
