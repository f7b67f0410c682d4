// Stand-in for the SIP SDK's CallLog (the SDK is served by no registry here): the call's SIP Call-ID.
package org.linphone.core;

public final class CallLog {
    private final String callId;

    CallLog(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }
}
