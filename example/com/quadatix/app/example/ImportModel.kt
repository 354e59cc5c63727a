/*
 * Installs a Moonshine archive folder from the command line. It lists the folder's files and asks
 * MoonshineSupport for a copy plan. It copies each source file into the install folder under its
 * installed name, then prints the config built from the resulting record and an out-of-memory
 * breadcrumb line. When there is no plan, it prints the roles still needed and stops before
 * creating the install folder.
 */
package com.quadatix.app.example

import com.quadatix.app.data.ExternalModelRecord
import com.quadatix.app.transcription.MoonshineSupport
import com.quadatix.app.transcription.OomBreadcrumb
import com.quadatix.app.transcription.ResidentEngine
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/** Imports a Moonshine archive folder into an install folder, as the app does, and shows its config. */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: ARCHIVE_DIR INSTALL_DIR" }
    val archive = File(args[0])
    val install = File(args[1]).absoluteFile
    // Only top-level regular files are taken. listFiles returns null when the path is not a
    // readable folder, and orEmpty turns that into an empty list.
    val names = archive.listFiles { f -> f.isFile }.orEmpty().map { it.name }.sorted()
    println("archive files: $names")

    // A null plan means this file set cannot be installed as either archive generation.
    val plan = MoonshineSupport.buildCopyPlan(names)
    if (plan == null) {
        println("no install plan; the archive needs: ${MoonshineSupport.requiredRolesFor(names)}")
        return
    }
    install.mkdirs()
    println("install plan:")
    for ((installed, source) in plan) {
        // The plan maps installed name to source name, so a file such as base-tokens.txt lands as
        // tokens.txt, and REPLACE_EXISTING lets a rerun overwrite earlier copies.
        Files.copy(File(archive, source).toPath(), File(install, installed).toPath(), REPLACE_EXISTING)
        println("  $installed <- $source")
    }
    // install is absolute, so the config's joined paths are absolute too.
    val record = ExternalModelRecord(dir = install.path, files = plan)
    println("config: ${MoonshineSupport.buildModelConfig(record, numThreads = 2, provider = "cpu", languageOverride = "")}")

    val runtime = Runtime.getRuntime()
    // The snapshot uses this JVM's current free and total memory; the null duration and VAD fields
    // are left out of the line.
    val breadcrumb = OomBreadcrumb.Snapshot(
        errorClass = OutOfMemoryError::class.java.name,
        residentEngines = listOf(ResidentEngine(id = record.dir, displayName = MoonshineSupport.family.name)),
        freeRamBytes = runtime.freeMemory(),
        totalRamBytes = runtime.totalMemory(),
        requestBackendId = MoonshineSupport.family.name,
        audioDurationSeconds = null,
        vadEnabled = null,
    )
    println("on out of memory: ${OomBreadcrumb.build(breadcrumb)}")
}
