/*
 * Records one call at a time to a WAV file in the app's private recordings folder.
 * prepareRecordingParams picks or reuses a file for a call id and returns Linphone call params
 * that point at it. startRecording begins only if the call's params name that same file.
 * stopRecording and discardPreparedRecording both clear the file, call id and started flag, and
 * delete files that never started or stayed empty.
 */
package com.garretec.sip.calls

import android.content.Context
import java.io.File
import java.util.Locale
import org.linphone.core.Call
import org.linphone.core.CallParams
import org.linphone.core.Core

class CallRecordingManager(private val context: Context) {
    private var currentFile: File? = null
    private var currentCallId: String? = null
    private var recordingStarted = false

    fun prepareRecordingParams(
        core: Core,
        call: Call?,
        callId: String,
        localUsername: String,
        remoteUsername: String
    ): CallParams? {
        // A new file is made only when the call id changes or none is prepared, so repeated calls
        // for one call reuse the same path; the old prepared file is discarded first.
        if (currentCallId != callId || currentFile == null) {
            discardPreparedRecording()
            val file = buildOutputFile(callId, localUsername, remoteUsername)
            file.parentFile?.mkdirs()
            currentFile = file
            currentCallId = callId
            recordingStarted = false
        }
        // If creating the params throws, null is returned, but the prepared file stays set.
        val recordFile = currentFile ?: return null
        return runCatching {
            core.createCallParams(call)?.apply {
                setRecordFile(recordFile.absolutePath)
            }
        }.getOrNull()
    }

    fun bindCallId(callId: String) {
        if (callId.isBlank()) return
        currentCallId = callId
    }

    fun startRecording(call: Call): Boolean {
        val expectedFile = currentFile ?: return false
        // Uses the requested params when the negotiated current params carry no record file.
        val activeFile = call.currentParams?.recordFile ?: call.params?.recordFile
        if (activeFile.isNullOrBlank() || !activeFile.equals(expectedFile.absolutePath, ignoreCase = true)) {
            return false
        }
        val alreadyRecording = runCatching { call.isRecording }.getOrDefault(false)
        if (alreadyRecording) {
            recordingStarted = true
            return true
        }
        return runCatching {
            call.startRecording()
            recordingStarted = true
            true
        }.getOrDefault(false)
    }

    fun stopRecording(call: Call? = null): RecordingResult {
        val file = currentFile
        val started = recordingStarted
        runCatching {
            if (call?.isRecording == true) call.stopRecording()
        }
        currentFile = null
        currentCallId = null
        recordingStarted = false
        // The result is empty, and the file is removed, when recording never started or nothing
        // was written.
        if (!started || file == null || !file.exists() || file.length() <= 0L) {
            file?.delete()
            return RecordingResult()
        }
        return RecordingResult(file.absolutePath, "audio/wav")
    }

    fun discardPreparedRecording() {
        val file = currentFile
        // A started, non-empty file is kept on disk, but it is no longer tracked.
        if (file != null && file.exists() && (!recordingStarted || file.length() <= 0L)) {
            file.delete()
        }
        currentFile = null
        currentCallId = null
        recordingStarted = false
    }

    private fun buildOutputFile(callId: String, sipUsername: String, remoteNumber: String): File {
        val safeCall = sanitize(callId).ifBlank { "call" }
        val safeSip = sanitize(sipUsername).ifBlank { "sip" }
        val safeRemote = sanitize(remoteNumber).ifBlank { "remote" }
        // For example, call id "A B" becomes "a_b"; a value that sanitize empties falls back to
        // its default word.
        val fileName = "${System.currentTimeMillis()}_${safeSip}_${safeRemote}_$safeCall.wav"
        return File(File(context.filesDir, "recordings"), fileName)
    }

    private fun sanitize(value: String): String =
        value.lowercase(Locale.US).replace(Regex("[^a-z0-9._-]+"), "_").trim('_')

    data class RecordingResult(
        val filePath: String? = null,
        val mimeType: String? = null
    )
}
