/*
 * Pins MoonshineSupport's planning and config building for both archive generations. v1 archives
 * have preprocess, encode, uncached and cached decoders; v2 archives have an encoder and a merged
 * decoder. Each plan installs the tokens file as tokens.txt. The tests also cover which generation
 * wins a mixed tree, when no plan exists, what an incomplete tree reports as needed, and that a
 * record whose files no longer cover a generation yields no config.
 */
package com.quadatix.app.transcription

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.quadatix.app.data.ExternalModelRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MoonshineSupportTest {
    private val v1 = listOf("preprocess.onnx", "encode.int8.onnx", "uncached_decode.int8.onnx", "cached_decode.int8.onnx")
    private val v2 = listOf("encoder_model.ort", "decoder_model_merged.ort")

    @Test
    fun `plans a v1 archive and a v2 archive, tokens installed under the canonical name`() {
        // The tokens file already has the canonical name, so every entry maps a name to itself.
        assertEquals((v1 + "tokens.txt").associateWith { it }, MoonshineSupport.buildCopyPlan(v1 + "tokens.txt"))
        // README.md is ignored, and tiny-en-tokens.txt is picked by its tokens.txt suffix and
        // installed as tokens.txt.
        assertEquals(
            mapOf("encoder_model.ort" to "encoder_model.ort", "decoder_model_merged.ort" to "decoder_model_merged.ort",
                "tokens.txt" to "tiny-en-tokens.txt"),
            MoonshineSupport.buildCopyPlan(listOf("README.md", "tiny-en-tokens.txt") + v2),
        )
    }

    @Test
    fun `v2 wins a mixed tree and an incomplete tree has no plan`() {
        // With both generations complete, the plan holds only the v2 files plus tokens, in that
        // key order.
        assertEquals(v2 + "tokens.txt", MoonshineSupport.buildCopyPlan(v1 + v2 + "tokens.txt")?.keys?.toList())
        // Complete model files without any tokens file still give no plan.
        assertNull(MoonshineSupport.buildCopyPlan(v1 + v2))
        // v1 missing preprocess.onnx gives no plan.
        assertNull(MoonshineSupport.buildCopyPlan(v1.drop(1) + "tokens.txt"))
    }

    @Test
    fun `an incomplete tree needs its generation's published names, role files present standing in`() {
        // Expected output is the full role list in published order, where a present file such as
        // encode.onnx takes the place of the published name it matches.
        assertEquals(
            listOf("preprocess.onnx", "encode.onnx", "uncached_decode.int8.onnx", "cached_decode.int8.onnx", "tokens.txt"),
            MoonshineSupport.requiredRolesFor(listOf("encode.onnx", "preprocess.onnx")),
        )
        assertEquals(
            listOf("encoder_model.onnx", "decoder_model_merged.ort", "tokens.txt"),
            MoonshineSupport.requiredRolesFor(listOf("encoder_model.onnx", "tokens.txt")),
        )
    }

    @Test
    fun `a role name is a whole segment of a model file, case ignored`() {
        // Matching ignores case.
        assertTrue(MoonshineSupport.isRoleName("ENCODE.INT8.ONNX"))
        assertTrue(MoonshineSupport.isRoleName("decoder_model_merged.ort"))
        // A matching segment on a file that is not a model file does not count.
        assertFalse(MoonshineSupport.isRoleName("encode.metadata.json"))
        // encoder is not the whole segment encode, so it does not match.
        assertFalse(MoonshineSupport.isRoleName("encoder.onnx"))
        assertNull(MoonshineSupport.buildCopyPlan(listOf("encoder_model.onnx", "tokens.txt") + v1.drop(1)))
    }

    @Test
    fun `builds the config of an installed v1 and v2 record`() {
        val v1Record = ExternalModelRecord("/m1", MoonshineSupport.buildCopyPlan(v1 + "tokens.txt")!!)
        assertEquals(
            OfflineModelConfig(
                OfflineMoonshineModelConfig("/m1/preprocess.onnx", "/m1/encode.int8.onnx", "/m1/uncached_decode.int8.onnx",
                    "/m1/cached_decode.int8.onnx"),
                tokens = "/m1/tokens.txt", numThreads = 2, provider = "cpu",
            ),
            MoonshineSupport.buildModelConfig(v1Record, numThreads = 2, provider = "cpu", languageOverride = ""),
        )
        // The record is installed from en-tokens.txt, yet the config points at dir/tokens.txt, the
        // canonical name.
        val v2Record = ExternalModelRecord("/m2", MoonshineSupport.buildCopyPlan(v2 + "en-tokens.txt")!!)
        assertEquals(
            OfflineModelConfig(
                OfflineMoonshineModelConfig(encoder = "/m2/encoder_model.ort", mergedDecoder = "/m2/decoder_model_merged.ort"),
                tokens = "/m2/tokens.txt", numThreads = 4, provider = "nnapi",
            ),
            MoonshineSupport.buildModelConfig(v2Record, numThreads = 4, provider = "nnapi", languageOverride = ""),
        )
        // Dropping one v1 file from the record's map makes buildModelConfig return null.
        val drifted = ExternalModelRecord("/m1", v1Record.files - "cached_decode.int8.onnx")
        assertNull(MoonshineSupport.buildModelConfig(drifted, numThreads = 2, provider = "cpu", languageOverride = ""))
    }
}
