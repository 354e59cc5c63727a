/*
 * Runs main end to end on a temporary v2 archive and checks that the install folder holds exactly
 * the planned names.
 */
package com.quadatix.app.example

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ImportModelTest {
    @Test
    fun `imports an archive into the install folder`() {
        val archive = Files.createTempDirectory("archive")
        listOf("encoder_model.ort", "decoder_model_merged.ort", "base-tokens.txt").forEach { Files.writeString(archive.resolve(it), it) }
        // The install folder sits beside the archive rather than inside it.
        val install = archive.resolveSibling("${archive.fileName}-installed")
        main(arrayOf(archive.toString(), install.toString()))
        assertEquals(listOf("decoder_model_merged.ort", "encoder_model.ort", "tokens.txt"), install.toFile().list()!!.sorted())
        // Reading the content shows tokens.txt was copied from base-tokens.txt.
        assertEquals("base-tokens.txt", Files.readString(install.resolve("tokens.txt")))
    }
}
