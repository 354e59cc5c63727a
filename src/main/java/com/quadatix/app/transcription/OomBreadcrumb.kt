package com.quadatix.app.transcription

import java.util.Locale

/**
 * Builds a compact one-line breadcrumb describing an out-of-memory error.
 *
 * The format is a bounded, flattened single line:
 * `oom error=<class> residents=<ids> ram=<free/totalMB|unknown> [req=<id>] [dur=<s>] [vad=on|off]`.
 *
 * Every field is scrubbed ([scrubToken]) and the whole line is hard-capped at [MAX_LENGTH]. This
 * object only formats, it does not collect.
 */
object OomBreadcrumb {

    /** Everything the breadcrumb line carries. */
    data class Snapshot(
        val errorClass: String,
        val residentEngines: List<ResidentEngine>,
        val freeRamBytes: Long?,
        val totalRamBytes: Long?,
        val requestBackendId: String?,
        val audioDurationSeconds: Double?,
        val vadEnabled: Boolean?,
    )

    /** Hard cap on the whole breadcrumb line. */
    const val MAX_LENGTH = 1024

    /** Cap on any single token field (error class, backend id, resident id/label). */
    private const val TOKEN_CAP = 64

    /**
     * These are bytes per MiB, and integer division floors, so 3_221_225_471 free bytes shows as
     * 3071.
     */
    private const val MB = 1_048_576L

    fun build(snapshot: Snapshot): String {
        val line = buildString {
            append("oom")
            // Scrubbing keeps only the text after the last path separator, so a/b/Foo Error
            // becomes Foo Error.
            append(" error=").append(scrubToken(snapshot.errorClass))
            append(" residents=")
            if (snapshot.residentEngines.isEmpty()) {
                append("none")
            } else {
                snapshot.residentEngines.joinTo(this, separator = ",") { e ->
                    "${scrubToken(e.id)}(${scrubToken(e.displayName)})"
                }
            }
            append(" ram=")
            // Both values are needed; if either is missing the field reads unknown.
            if (snapshot.freeRamBytes != null && snapshot.totalRamBytes != null) {
                append("${snapshot.freeRamBytes / MB}/${snapshot.totalRamBytes / MB}MB")
            } else {
                append("unknown")
            }
            snapshot.requestBackendId?.let { append(" req=").append(scrubToken(it)) }
            // Locale.US keeps the digits ASCII whatever the device locale, and %.0f rounds, so
            // 12.6 prints as 13s.
            snapshot.audioDurationSeconds?.let { append(" dur=").append(String.format(Locale.US, "%.0fs", it)) }
            snapshot.vadEnabled?.let { append(" vad=").append(if (it) "on" else "off") }
        }
        // The cap is applied after assembly, so it may cut the last field mid-token.
        return line.take(MAX_LENGTH)
    }

    /**
     * Flatten one metadata field: collapse whitespace runs (incl. newlines) to a single space, trim,
     * keep only the part after the last path separator (`/`, `\`), and cap the length.
     */
    internal fun scrubToken(raw: String): String = raw
        .replace(Regex("""\s+"""), " ")
        .trim()
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .take(TOKEN_CAP)
}
