/*
 * Wraps one stateless CrossOsPathMapper, turning the context's lambdas into its checker
 * interfaces, and then applies this computer's path-length limit to the mapped path.
 */
package com.renrilin.backup.handler

import jakarta.inject.Inject

/**
 * Translates with the [CrossOsPathMapper]: the user home is swapped, ":desktop" in the alternate location
 * is expanded, paths with no place here go to the alternate location, OS metadata is skipped. A path longer
 * than this computer takes goes to the alternate location under its own name; a path with no place at all
 * stays as it was.
 */
class RestoreLocationTranslatorImpl @Inject constructor() : RestoreLocationTranslator {
    private val mapper = CrossOsPathMapper()

    override fun translate(ctx: RestoreTranslationContext): RestoreTranslationResult {
        // The metadata filter is always on here.
        val result = mapper.map(
            ctx.safePath,
            ctx.currentOs,
            ctx.sourceUserHome,
            ctx.destUserHome,
            ctx.alternateLocation,
            DirExistsChecker { ctx.isDirectory(it) },
            MountedChecker { ctx.driveExists(it) },
            true,
        )
        // Skipped files keep their source path, marked so the caller does not restore them.
        if (result.kind == CrossOsPathMapper.Kind.OS_METADATA) {
            return RestoreTranslationResult(result.path, skipOsMetadata = true)
        }
        // A parked path comes back as its source path, so it passes through unchanged when it is
        // short enough.
        if (result.path.length <= ctx.maxPathLength) {
            return RestoreTranslationResult(result.path, skipOsMetadata = false)
        }
        // When the path is too long, the bare file name is tried under the alternate root.
        // Example: limit 260, a 300-character result and root "/r" give "/r/a.txt". If that is
        // still too long, or there is no root, the original safe path is returned.
        val alternateRoot = CrossOsPathMapper.resolveAlternateLocation(ctx.alternateLocation, ctx.destUserHome)
        val shortened = alternateRoot?.let { "$it/${result.path.substringAfterLast('/')}" }
        return RestoreTranslationResult(
            if (shortened != null && shortened.length <= ctx.maxPathLength) shortened else ctx.safePath,
            skipOsMetadata = false,
        )
    }
}
