// Stand-in for the part of sherpa-onnx's Kotlin API that the model layer calls: no registry
// reachable here serves it. Plain data holders with only the members called; nothing is loaded.
package com.k2fsa.sherpa.onnx

data class OfflineMoonshineModelConfig(
    val preprocessor: String = "",
    val encoder: String = "",
    val uncachedDecoder: String = "",
    val cachedDecoder: String = "",
    val mergedDecoder: String = "",
)

data class OfflineModelConfig(
    val moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)
