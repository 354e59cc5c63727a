package com.quadatix.app.transcription

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.quadatix.app.data.ExternalModelRecord
import com.quadatix.app.data.ModelFamily

/** What one model family knows: its archive's files, how they are installed and how they load. */
interface ModelFamilySupport {
    val family: ModelFamily

    /** The files [files] still needs, or the roles of its plan when it has them all. */
    fun requiredRolesFor(files: List<String>): List<String>

    fun requiredRoles(): List<String>

    /** Installed name → source name, or null when [files] can't be installed. */
    fun buildCopyPlan(files: List<String>): Map<String, String>?

    fun metadataFileRole(): String

    fun metadataKeys(modelType: String): List<String>

    fun buildModelConfig(
        record: ExternalModelRecord,
        numThreads: Int,
        provider: String,
        languageOverride: String,
    ): OfflineModelConfig?

    /** The tokens file: one named `tokens.txt`, else one whose name ends so; null when none is. */
    fun pickTokens(files: List<String>): String? =
        files.find { it == SherpaBackend.CANONICAL_TOKENS }
            ?: files.find { it.endsWith(SherpaBackend.CANONICAL_TOKENS) }

    /** Sets what every family's config shares: the installed tokens file, threads and provider. */
    fun OfflineModelConfig.withCommonTail(
        record: ExternalModelRecord,
        numThreads: Int,
        provider: String,
    ): OfflineModelConfig = copy(
        tokens = "${record.dir}/${SherpaBackend.CANONICAL_TOKENS}",
        numThreads = numThreads,
        provider = provider,
    )
}
