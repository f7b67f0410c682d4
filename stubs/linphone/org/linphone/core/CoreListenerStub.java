// Stand-in for the SIP SDK's CoreListenerStub (the SDK is served by no registry here). The core
// calls these on the Android main looper.
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
