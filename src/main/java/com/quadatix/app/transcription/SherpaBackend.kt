package com.quadatix.app.transcription

/** The sherpa-onnx recognition backend. */
object SherpaBackend {
    /** The name every installed tokens file has. */
    const val CANONICAL_TOKENS = "tokens.txt"
}
