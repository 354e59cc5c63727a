package com.quadatix.app.transcription

/** The package's log, written to standard error. */
object TranscriptionLog {
    fun i(message: String) = System.err.println("I $message")
}
