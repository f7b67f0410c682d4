// Stand-in for the SIP SDK's AuthInfo (the SDK is served by no registry here): the credentials
// that answer a registrar's digest challenge.
package org.linphone.core;

public final class AuthInfo {
    final String username;
    final String password;

    AuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
