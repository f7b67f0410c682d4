// Stand-in for the SIP SDK's Reason (the SDK is served by no registry here).
package org.linphone.core;

public enum Reason {
    Declined,
}
