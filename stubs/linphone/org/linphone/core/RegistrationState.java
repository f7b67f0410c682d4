// Stand-in for the SIP SDK's RegistrationState (the SDK is served by no registry here).
package org.linphone.core;

public enum RegistrationState {
    Progress,
    Ok,
    Cleared,
    Failed,
}
