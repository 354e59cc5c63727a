package com.quadatix.app.transcription

import com.quadatix.app.data.ExternalModelRecord
import com.quadatix.app.data.ModelFamily
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig

/**
 * [ModelFamilySupport] bundle for **MOONSHINE** archives — both the v1 streaming-decoder pipeline
 * and the v2 merged-decoder pipeline.
 *
 * Owns the MOONSHINE building blocks for both generations: the role-keyed `encoder_model` /
 * `decoder_model_merged` (v2) and `preprocess` / `encode` / `uncached_decode` / `cached_decode`
 * (v1) roles, the copy plan [buildCopyPlan], the active-subset [requiredRolesFor], and the
 * `OfflineModelConfig` construction ([buildModelConfig]). Roles key on the basename *segment*
 * before the first dot of an `.onnx`/`.ort` file ([isRoleName] / [byRole]).
 */
object MoonshineSupport : ModelFamilySupport {
    override val family = ModelFamily.MOONSHINE

    /** v2 (merged-decoder) roles. */
    internal const val V2_ROLE_ENCODER = "encoder_model"
    internal const val V2_ROLE_MERGED_DECODER = "decoder_model_merged"

    /** v1 (streaming-decoder) roles. */
    internal const val V1_ROLE_PREPROCESSOR = "preprocess"
    internal const val V1_ROLE_ENCODER = "encode"
    internal const val V1_ROLE_UNCACHED_DECODER = "uncached_decode"
    internal const val V1_ROLE_CACHED_DECODER = "cached_decode"

    /**
     * Every pipeline role in the family (both generations), for [isRoleName] — so the special-role
     * detector knows `decoder_model_merged.onnx` and `cached_decode.onnx` are engine roles.
     */
    private val ROLE_SEGMENTS: Set<String> = setOf(
        V2_ROLE_ENCODER, V2_ROLE_MERGED_DECODER,                                    // v2
        V1_ROLE_PREPROCESSOR, V1_ROLE_ENCODER, V1_ROLE_UNCACHED_DECODER, V1_ROLE_CACHED_DECODER,  // v1
    )

    /**
     * Either v2 role counts here, so a lone encoder_model file is enough to make v2Generation pick
     * v2.
     */
    private val V2_SEGMENTS: Set<String> = setOf(V2_ROLE_ENCODER, V2_ROLE_MERGED_DECODER)

    /** Published file names per generation, each ending with the canonical tokens file. */
    private val V2_PUBLISHED = listOf(
        V2_ROLE_ENCODER + ".ort",
        V2_ROLE_MERGED_DECODER + ".ort",
        SherpaBackend.CANONICAL_TOKENS,
    )
    private val V1_PUBLISHED = listOf(
        V1_ROLE_PREPROCESSOR + ".onnx",
        V1_ROLE_ENCODER + ".int8.onnx",
        V1_ROLE_UNCACHED_DECODER + ".int8.onnx",
        V1_ROLE_CACHED_DECODER + ".int8.onnx",
        SherpaBackend.CANONICAL_TOKENS,
    )

    /** True when [name] is a model file carrying any Moonshine pipeline role of either generation. */
    internal fun isRoleName(name: String): Boolean = isContainerSegment(name, ROLE_SEGMENTS)

    /**
     * A container file whose basename **segment before the first dot** is one of [segments] and
     * whose full name ends like a supported model file (`.onnx`/`.ort`) — so a non-model file bearing
     * a role segment (e.g. a `*.metadata.json` sidecar) is not mistaken for a model.
     */
    private fun isContainerSegment(name: String, segments: Set<String>): Boolean {
        // The suffix test ignores case and the segment is lowercased, so ENCODE.INT8.ONNX still
        // carries the encode role.
        val supported = name.endsWith(".onnx", ignoreCase = true) || name.endsWith(".ort", ignoreCase = true)
        // The whole segment must match, not a prefix, so encoder_model.onnx never counts as the v1
        // encode role.
        return supported && name.substringBefore('.').lowercase() in segments
    }

    /**
     * Resolve a pipeline [role] segment to the first file in [files] that carries it, or null when no
     * file carries that role.
     */
    private fun byRole(files: Collection<String>, role: String): String? =
        files.firstOrNull { isContainerSegment(it, setOf(role)) }

    /**
     * The roles of the copy plan when one can be built; otherwise the published names of the detected
     * generation, each resolved to the role-named file present in [files] where there is one.
     */
    override fun requiredRolesFor(files: List<String>): List<String> =
        buildCopyPlan(files)?.keys?.toList() ?: rolesForGeneration(v2Generation(files), files)

    /** Published names of one generation, each replaced by the file in [files] carrying its role. */
    private fun rolesForGeneration(v2: Boolean, files: List<String>): List<String> =
        (if (v2) V2_PUBLISHED else V1_PUBLISHED).map { published ->
            byRole(files, published.substringBefore('.')) ?: published   // role → name actually present
        }

    /** Published names of both generations, without duplicates. */
    override fun requiredRoles(): List<String> = (V1_PUBLISHED + V2_PUBLISHED).toSet().toList()

    /** v2 iff any installed file's basename segment is a v2 merged-decoder role. */
    private fun v2Generation(names: Iterable<String>): Boolean =
        names.any { it.substringBefore('.').lowercase() in V2_SEGMENTS }

    /**
     * Role-keyed plan from any supported tree. v2 wins a mixed tree. Every role file keeps its own
     * name; the tokens file is installed under the canonical tokens name. Null when no tokens file is
     * found or neither generation has all of its roles.
     */
    override fun buildCopyPlan(files: List<String>): Map<String, String>? {
        // Tokens are checked first, so a tree with every role but no tokens file yields no plan.
        val tokens = pickTokens(files) ?: return null
        val v2Encoder = byRole(files, V2_ROLE_ENCODER)
        val v2Decoder = byRole(files, V2_ROLE_MERGED_DECODER)
        // v2 is tried before v1, so a tree holding both complete generations installs only the v2
        // pair.
        if (v2Encoder != null && v2Decoder != null) {
            // Keys are installed names and values are source names; only the tokens entry is
            // renamed.
            return mapOf(
                v2Encoder to v2Encoder,
                v2Decoder to v2Decoder,
                SherpaBackend.CANONICAL_TOKENS to tokens,
            )
        }
        val v1Preprocessor = byRole(files, V1_ROLE_PREPROCESSOR)
        val v1Encoder = byRole(files, V1_ROLE_ENCODER)
        val v1Uncached = byRole(files, V1_ROLE_UNCACHED_DECODER)
        val v1Cached = byRole(files, V1_ROLE_CACHED_DECODER)
        // All four v1 roles are needed; three of four gives null, never a partial plan.
        if (v1Preprocessor != null && v1Encoder != null && v1Uncached != null && v1Cached != null) {
            return mapOf(
                v1Preprocessor to v1Preprocessor,
                v1Encoder to v1Encoder,
                v1Uncached to v1Uncached,
                v1Cached to v1Cached,
                SherpaBackend.CANONICAL_TOKENS to tokens,
            )
        }
        return null
    }

    /** The model file whose metadata is read. */
    override fun metadataFileRole(): String = "encode.int8.onnx"

    override fun metadataKeys(modelType: String): List<String> = emptyList()

    /**
     * Build the Moonshine `OfflineModelConfig` for the generation the record's files belong to.
     * [languageOverride] is not used. Null when the record lacks one of its generation's role files.
     */
    override fun buildModelConfig(
        record: ExternalModelRecord,
        numThreads: Int,
        provider: String,
        languageOverride: String,
    ): OfflineModelConfig? {
        // This uses the same segment test as requiredRolesFor, applied to the record's installed
        // names.
        val v2 = v2Generation(record.files.keys)
        val moonshine = if (v2) {
            OfflineMoonshineModelConfig(
                encoder = "${record.dir}/${installedFileFor(record, V2_ROLE_ENCODER) ?: return null}",
                mergedDecoder = "${record.dir}/${installedFileFor(record, V2_ROLE_MERGED_DECODER) ?: return null}",
            )
        } else {
            OfflineMoonshineModelConfig(
                preprocessor = "${record.dir}/${installedFileFor(record, V1_ROLE_PREPROCESSOR) ?: return null}",
                encoder = "${record.dir}/${installedFileFor(record, V1_ROLE_ENCODER) ?: return null}",
                uncachedDecoder = "${record.dir}/${installedFileFor(record, V1_ROLE_UNCACHED_DECODER) ?: return null}",
                cachedDecoder = "${record.dir}/${installedFileFor(record, V1_ROLE_CACHED_DECODER) ?: return null}",
            )
        }
        return OfflineModelConfig(moonshine = moonshine).withCommonTail(record, numThreads, provider)
    }

    /**
     * A missing role is logged and returns null instead of throwing.
     */
    private fun installedFileFor(record: ExternalModelRecord, role: String): String? =
        byRole(record.files.keys, role) ?: run {
            // A miss here means the record no longer matches the files it was registered with.
            TranscriptionLog.i("moonshine record missing the $role model file (drifted record?)")
            null
        }
}
