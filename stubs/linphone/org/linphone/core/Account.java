// Stand-in for the SIP SDK's Account (the SDK is served by no registry here): one registration.
package org.linphone.core;

public final class Account {
    final AccountParams params;
    /** Found when the account is added and kept, so that its unREGISTER can still be answered. */
    AuthInfo auth;
    boolean registered;
    int challenges;

    Account(AccountParams params) {
        this.params = params;
    }
}
