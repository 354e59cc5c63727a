/*
 * Pins the one-line text OomBreadcrumb.build makes from a Snapshot. The tests cover field order
 * and labels, RAM in MB, the rounded duration, the none and unknown fallbacks, the omission of
 * null optional fields, the scrubbing of path-like or multi-line values and the length cap.
 */
package com.quadatix.app.transcription

import kotlin.test.Test
import kotlin.test.assertEquals

class OomBreadcrumbTest {
    /**
     * 3_221_225_471 is one byte under 3 GiB, so it reads 3071 MB. The 8 GiB total reads 8192 MB,
     * and 12.6 seconds reads 13s.
     */
    private val full = OomBreadcrumb.Snapshot(
        errorClass = "java.lang.OutOfMemoryError",
        residentEngines = listOf(ResidentEngine("moonshine-tiny", "Moonshine Tiny"), ResidentEngine("whisper", "Whisper")),
        freeRamBytes = 3_221_225_471,
        totalRamBytes = 8L * 1_048_576 * 1024,
        requestBackendId = "moonshine-tiny",
        audioDurationSeconds = 12.6,
        vadEnabled = false,
    )

    @Test
    fun `formats a full breadcrumb line`() {
        assertEquals(
            "oom error=java.lang.OutOfMemoryError residents=moonshine-tiny(Moonshine Tiny),whisper(Whisper) " +
                "ram=3071/8192MB req=moonshine-tiny dur=13s vad=off",
            OomBreadcrumb.build(full),
        )
    }

    @Test
    fun `no residents and a missing ram value read none and unknown, optional fields left out`() {
        // A null total alone turns the RAM field into unknown, even with free memory set.
        val bare = full.copy(residentEngines = emptyList(), totalRamBytes = null, requestBackendId = null,
            audioDurationSeconds = null, vadEnabled = null)
        assertEquals("oom error=java.lang.OutOfMemoryError residents=none ram=unknown", OomBreadcrumb.build(bare))
    }

    @Test
    fun `fields are flattened to the last path segment and the line is capped`() {
        // Only the text after the last slash or backslash is kept, with whitespace collapsed and
        // trimmed, giving Foo Error. The 100-character name is cut to 64.
        val scrubbed = full.copy(errorClass = "a/b\\Foo\n  Error ", residentEngines = listOf(ResidentEngine("/data/m1", "x".repeat(100))))
        val line = OomBreadcrumb.build(scrubbed)
        assertEquals("oom error=Foo Error residents=m1(${"x".repeat(64)}) ram=", line.substringBefore("3071"))

        // Forty residents overflow the line, which must come out exactly MAX_LENGTH long.
        val long = full.copy(residentEngines = List(40) { ResidentEngine("engine$it", "Engine number $it") })
        assertEquals(OomBreadcrumb.MAX_LENGTH, OomBreadcrumb.build(long).length)
    }
}
