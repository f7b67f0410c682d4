// Stand-in for the SIP SDK's Call (the SDK is served by no registry here). Signalling goes through
// the Core; with no audio device, recording writes a WAV file of silence as long as the recording.
package org.linphone.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;

public final class Call {
    public enum State {
        IncomingReceived,
        PushIncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        StreamsRunning,
        Pausing,
        Paused,
        PausedByRemote,
        Resuming,
        End,
        Released,
        Error,
    }

    final Core core;
    final CallLog callLog;
    final Address remote;
    final boolean incoming;
    CallParams params;
    Dialog dialog;
    ClientTransaction invite;
    ServerTransaction serverInvite;
    boolean answered;
    boolean released;
    /** The state that the 200 to the pending INVITE or re-INVITE leads to. */
    State afterAnswer = State.StreamsRunning;
    private boolean microphoneMuted;
    private AudioDevice outputAudioDevice;
    private long recordingSince = -1;

    Call(Core core, String callId, Address remote, boolean incoming) {
        this.core = core;
        this.callLog = new CallLog(callId);
        this.remote = remote;
        this.incoming = incoming;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public CallParams getParams() {
        return params;
    }

    /**
     * This returns the same object as getParams, whereas the SDK keeps the parameters in force for
     * the running call apart from those asked for.
     */
    public CallParams getCurrentParams() {
        return params;
    }

    public boolean getMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setMicrophoneMuted(boolean muted) {
        microphoneMuted = muted;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    public int accept() {
        return acceptWithParams(params);
    }

    public int acceptWithParams(CallParams params) {
        this.params = params;
        return core.answer(this);
    }

    /**
     * The reason is ignored and the Core always answers 603 Decline, whereas the SDK maps the
     * reason to the status it sends, such as 486 for Busy.
     */
    public void decline(Reason reason) {
        core.decline(this);
    }

    public void terminate() {
        core.terminate(this);
    }

    public void pause() {
        core.reinvite(this, "sendonly", State.Pausing, State.Paused);
    }

    public void resume() {
        core.reinvite(this, "sendrecv", State.Resuming, State.StreamsRunning);
    }

    public boolean isRecording() {
        return recordingSince >= 0;
    }

    public void startRecording() {
        writeSilence(0);
        recordingSince = System.currentTimeMillis();
    }

    public void stopRecording() {
        // 8 kHz, 16-bit mono: 16 bytes per millisecond.
        writeSilence((int) (System.currentTimeMillis() - recordingSince) * 16);
        recordingSince = -1;
    }

    private void writeSilence(int dataBytes) {
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        try {
            Files.write(Paths.get(params.getRecordFile()), wav.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
