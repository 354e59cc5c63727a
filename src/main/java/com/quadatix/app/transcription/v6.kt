package com.quadatix.app.transcription

/** The package's log, written to standard error. */
@Suppress("ClassName")
object v6 {
    fun i(message: String) = System.err.println("I $message")
}
