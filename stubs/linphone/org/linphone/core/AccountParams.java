// Stand-in for the SIP SDK's AccountParams (the SDK is served by no registry here).
package org.linphone.core;

public final class AccountParams {
    private Address identityAddress;
    private Address serverAddress;
    boolean registerEnabled;

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(Address serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    /** The stand-in sends every request to the server address, so routes and proxies are not kept. */
    public void setRoutesAddresses(Address[] routes) {
    }

    public void setOutboundProxyEnabled(boolean enabled) {
    }
}
