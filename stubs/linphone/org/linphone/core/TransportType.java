// Stand-in for the SIP SDK's TransportType (the SDK is served by no registry here).
package org.linphone.core;

public enum TransportType {
    Udp,
    Tcp,
    Tls,
    Dtls,
}
