// Stand-in for the SIP SDK's AudioDevice (the SDK is served by no registry here). There is no audio
// device; the core lists an earpiece and a speaker that can play.
package org.linphone.core;

public final class AudioDevice {
    public enum Type {
        Earpiece,
        Speaker,
    }

    public enum Capabilities {
        CapabilityPlay,
    }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public boolean hasCapability(Capabilities capability) {
        return true;
    }
}
