// Stand-in for the SIP SDK's Address (the SDK is served by no registry here): a sip: URI with the
// display name and transport the app sets on it.
package org.linphone.core;

import javax.sip.address.SipURI;

public final class Address {
    final SipURI uri;
    private String displayName;
    private TransportType transport = TransportType.Udp;

    Address(SipURI uri) {
        this.uri = uri;
    }

    public String getUsername() {
        return uri.getUser();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        return uri.toString();
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + uri + ">";
    }
}
