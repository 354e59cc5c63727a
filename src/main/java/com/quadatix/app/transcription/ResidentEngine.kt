package com.quadatix.app.transcription

/** An engine held in memory. */
data class ResidentEngine(
    val id: String,
    val displayName: String,
)
