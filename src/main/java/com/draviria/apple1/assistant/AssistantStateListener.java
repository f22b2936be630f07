/*
 * Receives the full registration record on change, or a clear.
 */
package com.draviria.apple1.assistant;

import com.draviria.apple1.model.RegistrationInfo;

public interface AssistantStateListener {
    void onAssistantStateChanged(RegistrationInfo info);

    void onAssistantCleared();
}
