/*
 * Combines three source-tree exclusions, one per version control marker folder, behind one check
 * that excludes a path when any of them does. The three share GenericSourceCodeExclusion's
 * matching and differ only in the marker name. As an idle service, it does nothing on start and
 * logs statistics on shutdown.
 */
package com.renrilin.backup.exclusions

import com.renrilin.io.FileUtilityService
import com.renrilin.io.path.Path
import com.renrilin.service.IAuthorizedService
import com.google.common.util.concurrent.AbstractIdleService
import jakarta.inject.Inject

/**
 * Leaves out paths in a working copy of a version control system: a folder holding `.git`, `.svn` or `.hg`,
 * and everything below it. Logs the exclusion statistics when it stops.
 */
class SourceCodeExclusionServiceImpl @Inject constructor(fileUtilityService: FileUtilityService) :
    AbstractIdleService(), SourceCodeExclusionService, IAuthorizedService {

    /**
     * Only the marker name is set here; the inherited code does the matching.
     */
    private class Git(fileUtilityService: FileUtilityService) : GenericSourceCodeExclusion(fileUtilityService) {
        override val sourceCodeIdentifier = ".git"
    }

    private class Subversion(fileUtilityService: FileUtilityService) : GenericSourceCodeExclusion(fileUtilityService) {
        override val sourceCodeIdentifier = ".svn"
    }

    private class Mercurial(fileUtilityService: FileUtilityService) : GenericSourceCodeExclusion(fileUtilityService) {
        override val sourceCodeIdentifier = ".hg"
    }

    private val exclusions: List<GenericSourceCodeExclusion> =
        listOf(Git(fileUtilityService), Subversion(fileUtilityService), Mercurial(fileUtilityService))

    /**
     * any stops at the first match, so a path inside a Git tree never reaches the Subversion or
     * Mercurial checks.
     */
    override fun isExcluded(path: Path): Boolean = exclusions.any { it.isExcluded(path) }

    override fun startUp() {
    }

    override fun shutDown() {
        // Only the first exclusion in the list, Git, logs its statistics.
        exclusions.first().logStats()
    }
}
