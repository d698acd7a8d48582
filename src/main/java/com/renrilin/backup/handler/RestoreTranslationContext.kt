package com.renrilin.backup.handler

import com.renrilin.utils.Os

/**
 * One backed-up path to translate to where it is restored on this computer.
 *
 * @property maxPathLength the longest path this computer's file system takes
 * @property isDirectory whether a folder exists here
 * @property driveExists whether the drive or volume of a path is present here
 */
class RestoreTranslationContext(
    val safePath: String,
    val currentOs: Os,
    val sourceUserHome: String?,
    val destUserHome: String,
    val alternateLocation: String?,
    val maxPathLength: Int,
    val isDirectory: (String) -> Boolean,
    val driveExists: (String) -> Boolean,
)

/**
 * Where a path is restored to; [skipOsMetadata] when it is an OS metadata file that is not restored.
 */
data class RestoreTranslationResult(val path: String, val skipOsMetadata: Boolean)
