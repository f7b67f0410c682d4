// Stand-in for the SIP SDK's Factory. The SDK is served by no registry here; this holds only what
// the app's SipManager and CallRecordingManager call, with real SIP signalling (JAIN-SIP) and no media.
package org.linphone.core;

import android.content.Context;
import java.text.ParseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;

public final class Factory {
    private static final Factory INSTANCE = new Factory();
    final AddressFactory addresses;

    private Factory() {
        try {
            addresses = SipFactory.getInstance().createAddressFactory();
        } catch (PeerUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Factory instance() {
        return INSTANCE;
    }

    /** The stand-in writes no log. */
    public void setDebugMode(boolean enabled, String tag) {
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    /** Parses a sip: URI; null when it can't. */
    public Address createAddress(String uri) {
        try {
            return new Address((SipURI) addresses.createURI(uri));
        } catch (ParseException | ClassCastException e) {
            return null;
        }
    }

    public AuthInfo createAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        return new AuthInfo(username, password);
    }
}
