package com.quadatix.app.data

/**
 * A registered model: its install folder [dir] and [files], the installed-name → source-name map of
 * the copy plan it was installed with.
 */
data class ExternalModelRecord(
    val dir: String,
    val files: Map<String, String>,
)
