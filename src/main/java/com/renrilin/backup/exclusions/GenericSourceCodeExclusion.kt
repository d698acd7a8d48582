package com.renrilin.backup.exclusions

import com.renrilin.io.FileUtilityService
import com.renrilin.io.path.Path
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

import java.time.Duration

/**
 * A generic implementation of the filter using a `sourceCodeIdentifier` string.
 * This implementation uses a small memory cache to save directories
 * It also walks up the parents of any directories up to 1024 searching for the identifiers
 */
abstract class GenericSourceCodeExclusion(val fileUtilityService: FileUtilityService = FileUtilityService()) :
    SourceCodeExclusion {
        /**
         * An identifier present in directories containing source code
         */
        abstract val sourceCodeIdentifier: String

        private val maxDirectoryDepth = 1024
        private val maxExcludedDirectories = 10240
        private val maxCacheSize = 1024L
        private val maxCacheDuration = Duration.ofMinutes(5)

        private val log: Logger = LoggerFactory.getLogger(this::class.java, "SCE::")

        /**
         * Entries are never removed or expired; growth is limited only by maxExcludedDirectories.
         */
        private val excludedDirectories = HashSet<Path>()

        /**
         * Directories already checked and found to contain no source code identifier
         */
        private val checkedDirectories: Cache<Path, Byte> = CacheBuilder.newBuilder()
            .expireAfterWrite(maxCacheDuration)
            .maximumSize(maxCacheSize)
            .build()

        /**
         * Synchronized on Stats, which every instance shares, because the set, the cache and the
         * shared counters are updated together in one check.
         */
        override fun isExcluded(path: Path): Boolean = synchronized(Stats) {
            Stats.totalPathCount++
            log.trace("Checking path=$path")

            // This is a string prefix match. Any path under a recorded directory is excluded
            // without touching the file system. The scan is linear in excludedDirectories.
            if (excludedDirectories.stream().anyMatch { path.safePath.startsWith(it.comparePath) }) {
                log.debug("Found excluded parent directory for path=$path")
                Stats.excludedCount++
                return true
            }

            // A directory is tested for the identifier itself first. Files, and directories
            // without it, fall through to the parent walk.
            return (path.isDirectory && checkDirectory(path)) || checkParents(path)
        }

        /**
         * Iterate through the path's parents up to a maximum depth.
         * @param path to be checked
         * @return true if the path is excluded as a source code directory
         */
        private fun checkParents(path: Path): Boolean {
            log.trace("Checking parents for path=$path")
            var parent = path.parent
            var currentDepth = 0

            while (parent != null) {
                // currentDepth counts parents already checked. After 1025 parents have been
                // checked, the walk stops and the path is reported as not excluded.
                if (currentDepth > maxDirectoryDepth) {
                    log.warn("Exceeded maximum directory depth of $maxDirectoryDepth. Returning false")
                    return false
                }

                if (checkDirectory(parent)) return true

                parent = parent.parent
                currentDepth++
            }

            return false
        }

        /**
         * Check the directory for the exclusion identifier.
         * @param directory path to check
         * @return true if the directory is excluded
         */
        private fun checkDirectory(directory: Path): Boolean {
            // Only negative results are cached, for at most 5 minutes and 1024 entries. An
            // identifier added later is noticed after expiry or eviction.
            if (checkedDirectories.getIfPresent(directory) != null) {
                Stats.skippedDueToParentCheckCount++
                log.trace("No source code found in previously checked directory=$directory")
                return false
            }

            return if (fileUtilityService.newFile(directory.safePath, sourceCodeIdentifier).exists()) {
                log.debug("Found $sourceCodeIdentifier in directory=$directory")
                // Because the cap is checked before adding, the set can reach 10241 entries. Past
                // that, matches still return true, but their children are checked on disk again.
                if (excludedDirectories.size > maxExcludedDirectories) {
                    log.warn("Excluded directory count exceeds maximum of $maxExcludedDirectories. Not adding directory=$directory")
                } else {
                    excludedDirectories.add(directory)
                }

                Stats.fileSystemHits++
                true
            } else {
                log.trace("Nothing found in directory=$directory")
                checkedDirectories.put(directory, 1)
                Stats.fileSystemMisses++
                false
            }
        }

        /**
         * Log our current statistics at the DEBUG level
         */
        fun logStats() {
            log.debugWithNewlines(stats().toString())
        }

        fun stats(): Stats = synchronized(Stats) {
            // The size fields are refreshed only here. The returned value is the shared Stats
            // object itself.
            Stats.excludedDirectoriesCount = excludedDirectories.size
            Stats.checkedDirectoriesCount = checkedDirectories.size()
            Stats
        }

        /**
         * This single object is shared by every subclass and instance, so the counters accumulate
         * across all exclusions.
         */
        data object Stats {
            var totalPathCount = 0
            var excludedCount = 0
            var skippedDueToParentCheckCount = 0
            var fileSystemHits = 0
            var fileSystemMisses = 0
            var excludedDirectoriesCount = 0
            var checkedDirectoriesCount = 0L

            override fun toString(): String {
                return """
            Exclusion Stats:
            Total paths checked = $totalPathCount
            Excluded = $excludedCount
            Skipped FS hit with parent cache = $skippedDueToParentCheckCount
            File system hits = $fileSystemHits
            File system misses = $fileSystemMisses
            Excluded directories count = $excludedDirectoriesCount
            Checked directories count = $checkedDirectoriesCount
            """.trimIndent()
            }
        }
    }
