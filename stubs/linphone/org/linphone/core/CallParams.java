// Stand-in for the SIP SDK's CallParams (the SDK is served by no registry here): only the file
// that the call records into.
package org.linphone.core;

public final class CallParams {
    private String recordFile;

    public String getRecordFile() {
        return recordFile;
    }

    public void setRecordFile(String recordFile) {
        this.recordFile = recordFile;
    }
}
