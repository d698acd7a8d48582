package com.lorbetec.service.migration

import com.ixlatra.service.IServiceConfig
import com.renrilin.backup.config.BackupSetConfig
import com.renrilin.backup.config.BackupSetsConfigMap
import com.renrilin.backup.config.DestinationConfig
import com.renrilin.backup.handler.CrossOsPathMapper
import com.renrilin.backup.handler.DirExistsChecker
import com.renrilin.backup.handler.MountedChecker
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.io.path.Path
import com.renrilin.io.path.PathSet
import com.renrilin.io.path.PathV3
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.time.ITimeService
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.lorbetec.service.restore.RestoreLocationSettingKeys
import com.lorbetec.service.userhome.UserHomeService
import com.google.inject.Singleton
import jakarta.inject.Inject
import java.time.format.DateTimeFormatter

/**
 * Transforms the stored file selections of every backup set into the destination OS format using
 * [CrossOsPathMapper]. Paths that can't stay in a normal set (parked, or remapped away from a selected original)
 * are collected into a single shared, locked **Migration** backup set. Legal-hold sets and existing Migration sets
 * are preserved: their original paths are kept and migrated locations are only added. The restored-files location
 * is added to the default set's selection.
 */
@Singleton
class MigrationFileSelectionMapper
@Inject
constructor(
    private val serviceConfig: IServiceConfig,
    private val settingsManager: ISettingsManager,
    private val userHomeService: UserHomeService,
    private val timeService: ITimeService,
) {
    private val log: Logger = LoggerFactory.getLogger(MigrationFileSelectionMapper::class.java, "MIG:: FS:: ")
    private val mapper = CrossOsPathMapper()
    private val fileUtilityService = AgentFileUtilityService()

    companion object {
        const val MIGRATION_SET_NAME_PREFIX = "Migration "

        // Time suffix (HH:mm:ss) appended only when the base "Migration <date>" name is already taken.
        private val MIGRATION_SET_TIME_SUFFIX = DateTimeFormatter.ofPattern("HH:mm:ss")

        /** Segment in the Migration set's agent-managed marker path that identifies it as a Migration set. */
        const val MIGRATION_MARKER_SEGMENT = ".cpg-migration-marker"
    }

    // Counts default to zero. migrationSetName is null when no Migration set was created.
    data class Result(
        val performed: Boolean,
        val setsRemapped: Int = 0,
        val orphanedPathCount: Int = 0,
        val migrationSetName: String? = null,
    )

    /** Remap all normal backup sets' selections into the destination OS format and build the Migration set.
     *  [deviceMigrationGuid] stamps the Migration set's marker segment. */
    fun migrateFileSelections(deviceMigrationGuid: String? = null): Result {
        val destUserHome = userHomeService.resolve()
        val sourceUserHome = settingsManager.getGeneralSetting(RestoreLocationSettingKeys.SOURCE_USER_HOME)
        val alternateLocation = settingsManager.getGeneralSetting(RestoreLocationSettingKeys.ALTERNATE_LOCATION)
        /**
         * An unset setting (null) counts as enabled; only an explicit false turns the filter off.
         */
        val osMetadataFilterEnabled =
            settingsManager.getGeneralSetting(RestoreLocationSettingKeys.OS_METADATA_FILTER_ENABLED) != false
        val destOs = SystemProperties.getOs()

        /**
         * A blank home only logs here. The remap still runs and passes the blank value to the
         * mapper.
         */
        if (destUserHome.isNullOrBlank()) {
            log.warn(
                "Destination user home could not be resolved; skipping user-home-specific remapping only -- " +
                    "convention/root/system mappings still apply",
            )
        }
        log.info(
            "Migrating file selections: destOs={}, sourceUserHome={}, destUserHome={}, alternateLocation={}",
            destOs,
            sourceUserHome,
            destUserHome,
            alternateLocation,
        )

        // Checkers backed by the local file system.
        val exists = DirExistsChecker { path: String -> fileUtilityService.isDirectory(fileUtilityService.newFile(path)) }
        val mounted = MountedChecker { path: String -> fileUtilityService.isMounted(path) }
        val result =
            remapSelections(
                destOs,
                sourceUserHome,
                destUserHome,
                alternateLocation,
                exists,
                mounted,
                deviceMigrationGuid,
                osMetadataFilterEnabled,
            )
        /**
         * The remapped selections are held only in memory until this save.
         */
        if (result.performed) {
            // Persist the remapped selections, overriding the path-set locks.
            serviceConfig.saveConfigWithPathSetLockOverride()
            log.info("Persisted migrated file selections and queued config sync to authority (overriding policy locks)")
        }
        return result
    }

    /**
     * For legal-hold sets (other than Migration sets), adds the source-OS form of every selected path that lies
     * under the destination user home, rebuilt from the source user home. Skipped when either home is unknown or
     * both are the same.
     */
    fun seedPreserveAllSourcePaths(deviceMigrationGuid: String? = null) {
        val sourceUserHome = settingsManager.getGeneralSetting(RestoreLocationSettingKeys.SOURCE_USER_HOME)
        val destUserHome = userHomeService.resolve()
        // With equal homes the rebuilt path would equal the original, so there is nothing to seed.
        if (sourceUserHome.isNullOrBlank() || destUserHome.isNullOrBlank() || sourceUserHome == destUserHome) {
            log.info(
                "Skipping preserve-all source-path seeding for deviceMigrationGuid={}: sourceUserHome={}, destUserHome={}",
                deviceMigrationGuid,
                sourceUserHome,
                destUserHome,
            )
            // Only with a known destination home can the affected legal-hold paths be found and
            // reported.
            if (sourceUserHome.isNullOrBlank() && !destUserHome.isNullOrBlank()) {
                warnIfSeedingWouldHaveBeenNeeded(deviceMigrationGuid, destUserHome)
            }
            return
        }
        val backupSets = serviceConfig.config.serviceBackup.backup.backupSets
        for (set in backupSets.values) {
            // Migration sets already keep their originals, so seeding skips them even when they
            // are on legal hold.
            if (set.isLegalHold && !isExistingMigrationSet(set)) {
                seedPreserveAllSourcePathsForSet(set, sourceUserHome, destUserHome)
            }
        }
    }

    /** Warns about legal-hold paths under the destination user home whose source-OS form can't be rebuilt. */
    private fun warnIfSeedingWouldHaveBeenNeeded(deviceMigrationGuid: String?, destUserHome: String) {
        val destHomeNorm = destUserHome.trimEnd('/')
        val backupSets = serviceConfig.config.serviceBackup.backup.backupSets
        for (set in backupSets.values) {
            if (!set.isLegalHold || isExistingMigrationSet(set)) continue
            for (path in set.backupPaths.pathSet.value.allPaths) {
                if (path.isSelected && isUnderOrEqualHome(destHomeNorm, path.safePath)) {
                    log.warn(
                        "Legal-hold backup set id={} name='{}' has selected path '{}' under the destination user home, but sourceUserHome is unavailable; cannot reconstruct the source-OS path for deviceMigrationGuid={} -- restore may find 0 files for this path",
                        set.backupSetId,
                        set.name.value,
                        path.safePath,
                        deviceMigrationGuid,
                    )
                }
            }
        }
    }

    private fun seedPreserveAllSourcePathsForSet(set: BackupSetConfig, sourceUserHome: String, destUserHome: String) {
        val destHomeNorm = destUserHome.trimEnd('/')
        val srcHomeNorm = sourceUserHome.trimEnd('/')
        val current = set.backupPaths.pathSet.value
        val toAdd = ArrayList<PathV3>()
        for (path in current.allPaths) {
            if (!path.isSelected) continue
            val safe = path.safePath
            // The check matches the home itself or "home/" followed by more, so "/Users/u2" does
            // not count as under "/Users/u".
            if (!isUnderOrEqualHome(destHomeNorm, safe)) continue
            // Swaps the destination home prefix for the source home and keeps the tail. For
            // example, with destination home "/Users/u", source home "C:/Users/u" and path
            // "/Users/u/Docs", the result is "C:/Users/u/Docs". The match is case-insensitive and
            // the drop counts characters, so a differently cased prefix is replaced as well.
            val reconstructed = srcHomeNorm + safe.drop(destHomeNorm.length)
            // Already-selected source forms are skipped, so running this again adds nothing.
            if (current.isSelected(PathV3(reconstructed, path.isDirectory))) continue
            toAdd.add(PathV3(path, reconstructed, true))
            log.info(
                "Backup set id={} name='{}': reconstructed source-OS path '{}' from destination-OS path '{}'",
                set.backupSetId,
                set.name.value,
                reconstructed,
                safe,
            )
        }
        // Nothing to add leaves the set and its lock untouched.
        if (toAdd.isEmpty()) return
        // The lock is lifted only for the edit and then restored to its prior state, locked or
        // not.
        val wasLocked = set.backupPaths.pathSet.isLocked
        set.backupPaths.pathSet.isLocked = false
        toAdd.forEach { current.addPath(it) }
        set.backupPaths.pathSet.value = current
        set.backupPaths.pathSet.isLocked = wasLocked
    }

    /** True when [path] equals [home] or lies beneath it, ignoring case. */
    private fun isUnderOrEqualHome(home: String, path: String): Boolean =
        path.equals(home, ignoreCase = true) ||
            path.regionMatches(0, "$home/", 0, home.length + 1, ignoreCase = true)

    /**
     * Pure remap, parameterized on the directory-existence and mount checkers so it can be tested without the real
     * file system. Each path is mapped with [CrossOsPathMapper]:
     * - **parked**: kept as-is in a preserved set; dropped when deselected; otherwise orphaned into the shared
     *   Migration set.
     * - **same format in place**: kept unchanged.
     * - otherwise the migrated location is added; in a normal set a selected original whose path changed is also
     *   orphaned into the Migration set.
     *
     * Legal-hold and existing Migration sets are seeded with their original paths and never contribute orphans.
     * The restored-files location is then added to the default set.
     */
    internal fun remapSelections(
        destOs: Os,
        sourceUserHome: String?,
        destUserHome: String?,
        alternateLocation: String?,
        dirExists: DirExistsChecker,
        mountedChecker: MountedChecker = MountedChecker { true },
        deviceMigrationGuid: String? = null,
        osMetadataFilterEnabled: Boolean = true,
    ): Result {
        val sets: BackupSetsConfigMap = serviceConfig.config.serviceBackup.backup.backupSets

        // Source safe path -> the original Path (kept so its selection state carries over).
        val orphans = LinkedHashMap<String, Path>()
        // Destination ids of the normal sets that contributed orphans; they become the Migration set's destinations.
        val migrationDestGuids = LinkedHashSet<Long>()
        var anyRedirectedToAlternate = false
        var setsRemapped = 0
        // Selection updates are collected here and applied after the Migration set is created.
        val pendingUpdates = ArrayList<Pair<BackupSetConfig, PathSet>>()

        val allSets = sets.values
        log.info("Remapping selections for {} backup set(s)", allSets.size)
        for (set in allSets) {
            // Legal-hold and existing Migration sets keep all their original paths.
            val legalHold = set.isLegalHold
            val existingMigrationSet = isExistingMigrationSet(set)
            val preserveAll = legalHold || existingMigrationSet
            val original = set.backupPaths.pathSet.value
            log.info(
                "Backup set id={} name='{}': mode={}, legalHold={}, existingMigrationSet={}, locked={}, paths={}",
                set.backupSetId,
                set.name.value,
                if (preserveAll) "PRESERVE_ALL" else "REMAP",
                legalHold,
                existingMigrationSet,
                set.backupPaths.pathSet.isLocked,
                original.allPaths.size,
            )
            // A preserved set's remapped selection is seeded with its original paths; a normal set starts empty.
            val seedPaths: Collection<Path> = if (preserveAll) original.allPaths else emptyList()
            // A preserved set starts from its original paths, so migrated locations are added
            // beside them and nothing is lost.
            val remapped = newPathSet(destOs, seedPaths)
            var setContributedOrphan = false
            for (path in original.allPaths) {
                val label = path.safePath
                val res =
                    mapper.map(
                        label,
                        destOs,
                        sourceUserHome,
                        destUserHome,
                        alternateLocation,
                        dirExists,
                        mountedChecker,
                        osMetadataFilterEnabled,
                    )
                // Tracks whether any path across all sets mapped into the restored-files location.
                // It only changes the log below.
                anyRedirectedToAlternate = anyRedirectedToAlternate || res.redirectedToAlternate
                var action: String
                if (res.parked) {
                    if (preserveAll) {
                        // Preserved set: the original path stays in the set as-is.
                        action = "PRESERVED_ORIGINAL_IN_SET (no valid destination)"
                    } else if (!path.isSelected) {
                        // A deselected path with no valid destination is dropped.
                        action = "DROPPED (parked, deselected carve-out)"
                    } else {
                        setContributedOrphan = true
                        action = "ORPHANED -> shared Migration set"
                        // Route to the shared Migration set; the first path seen under a label is kept.
                        val prior = orphans.putIfAbsent(label, path)
                        if (prior != null) {
                            action = "ORPHANED -> shared Migration set (already consolidated)"
                        }
                    }
                } else {
                    if (res.sameFormatInPlace) {
                        // Native to the destination: kept as-is. A preserved set already has it from the seed.
                        if (!preserveAll) remapped.addPath(path)
                        action = "KEPT_IN_PLACE (native to destination)"
                    } else {
                        // Add the migrated location; in a normal set a selected original whose path changed is
                        // preserved in the Migration set.
                        remapped.addPath(PathV3(path, res.path, true))
                        action =
                            when {
                                preserveAll -> "ADDED_MIGRATED_LOCATION (original retained)"
                                // The original goes to the Migration set only when mapping changed
                                // its path and it is selected. Deselected carve-outs are not
                                // carried over.
                                res.path != label && path.isSelected -> {
                                    setContributedOrphan = true
                                    orphans.putIfAbsent(label, path)
                                    "REMAPPED (original preserved in Migration set)"
                                }
                                else -> "REMAPPED (unchanged path)"
                            }
                    }
                }
                log.info(
                    "  path '{}' (selected={}, dir={}) [{}] -> '{}' :: {}",
                    label,
                    path.isSelected,
                    path.isDirectory,
                    res.kind,
                    res.path,
                    action,
                )
            }
            // Only normal sets that actually contributed an orphan feed their destinations to the Migration set.
            if (!preserveAll && setContributedOrphan) {
                // Destinations come only from normal sets that orphaned something. The
                // LinkedHashSet keeps each destination id once when sets share a destination.
                for (destination in set.destinations.values) migrationDestGuids += destination.id
            }
            // Unchanged sets are neither rewritten nor counted in setsRemapped.
            if (remapped.matches(original)) {
                log.info("  set id={} name='{}': selection unchanged", set.backupSetId, set.name.value)
                continue
            }
            setsRemapped++
            pendingUpdates += set to remapped
            log.info(
                "  set id={} name='{}': selection will update, now {} selected path(s): {}",
                set.backupSetId,
                set.name.value,
                remapped.allSelectedPaths.size,
                remapped.allSelectedPaths.map { it.safePath },
            )
        }

        // Create the Migration set only when something was orphaned.
        var migrationSetName: String? = null
        // With no orphans no Migration set is created and the Result's migrationSetName stays
        // null.
        if (orphans.isNotEmpty()) {
            migrationSetName = createMigrationSet(sets, destOs, orphans.values, migrationDestGuids, deviceMigrationGuid)
        } else {
            log.info("No orphaned paths across normal sets; no shared Migration set created")
        }

        // Apply the deferred selection changes.
        for ((set, remapped) in pendingUpdates) {
            // Writes happen only after every set has been mapped and the Migration set created, so
            // the loop above always reads the stored originals.
            setSelection(set, remapped)
        }

        // The restored-files location is protected regardless, since the restore may park files there.
        if (!anyRedirectedToAlternate) {
            log.info("No paths redirect to the restored-files location at selection time; protecting it anyway in case the restore parks files there after a write denial")
        }
        // Runs even when nothing was redirected, since the restore may still park files there.
        ensureRestoredFilesProtected(sets, destOs, destUserHome, alternateLocation)

        log.info(
            "File-selection migration complete: setsRemapped={}, orphanedPaths={}, migrationSet={}",
            setsRemapped,
            orphans.size,
            migrationSetName,
        )
        // performed is always true here. orphanedPathCount counts distinct source paths, not
        // per-set occurrences.
        return Result(true, setsRemapped, orphans.size, migrationSetName)
    }

    /**
     * Adds the restored-files location to the default backup set's selection unless it is already selected there.
     * Does nothing when the location can't be resolved or there is no default set.
     */
    private fun ensureRestoredFilesProtected(
        sets: BackupSetsConfigMap,
        destOs: Os,
        destUserHome: String?,
        alternateLocation: String?,
    ) {
        val restoredFilesDir =
            CrossOsPathMapper.resolveAlternateLocation(alternateLocation, destUserHome)
        // Null means the location depends on the destination home, which is unknown.
        if (restoredFilesDir == null) {
            log.info("Not auto-protecting restored-files location: it resolves against the (unknown) destination home")
            return
        }
        // Without a default set the location is left unprotected, silently.
        val defaultSet = sets.defaultBackupSet ?: return
        val current = defaultSet.backupPaths.pathSet.value
        val dirPath = PathV3(restoredFilesDir, null, true, true)
        // If the default selection already selects the directory, the set is left unchanged.
        if (current.isSelected(dirPath)) {
            log.info("Restored-files location '{}' already covered by the default set selection; nothing to add", restoredFilesDir)
            return
        }
        // A fresh set stamped with destOs is built from the current paths instead of editing the
        // stored one in place.
        val updated = newPathSet(destOs, current.allPaths)
        updated.addPath(dirPath)
        setSelection(defaultSet, updated)
        log.info("Auto-protected migration restored-files location by adding it to the default set: {}", restoredFilesDir)
    }

    private fun createMigrationSet(
        sets: BackupSetsConfigMap,
        destOs: Os,
        orphans: Collection<Path>,
        destGuids: Set<Long>,
        deviceMigrationGuid: String?,
    ): String {
        // The name is picked before the set is added, so the new set can't collide with itself.
        val name = migrationSetName(sets)
        val migrationSet = sets.addNewBackupSet(name)
        // Orphans keep their source-form paths while the set itself is stamped with the
        // destination OS.
        migrationSet.backupPaths.pathSet.value = newPathSet(destOs, orphans)
        destGuids.forEach { migrationSet.destinations.add(DestinationConfig(it)) }
        // The marker path lives in the agent-managed path set, apart from the user selection.
        migrationSet.backupPaths.agentManagedPathSet.value =
            newPathSet(destOs, listOf(migrationMarkerPath(destOs, deviceMigrationGuid)))
        // Lock the selection, name, excludes and destinations once their content is set.
        migrationSet.backupPaths.pathSet.isLocked = true
        migrationSet.name.isLocked = true
        migrationSet.backupPaths.userExcludes.isLocked = true
        migrationSet.destinations.isLocked = true
        log.info(
            "Created Migration backup set id={} name='{}' with {} preserved path(s) {}, destinations={} (selection/name/excludes/destinations locked)",
            migrationSet.backupSetId,
            name,
            orphans.size,
            orphans.map { it.safePath },
            destGuids,
        )
        return name
    }

    /**
     * Builds the Migration set's marker path: `<root>.cpg-migration-marker/<guid>`, where the root is `C:/` on
     * Windows and `/` elsewhere, and `unknown` stands in for a missing GUID.
     */
    private fun migrationMarkerPath(destOs: Os, deviceMigrationGuid: String?): Path {
        // For example, Windows with guid "g1" gives "C:/.cpg-migration-marker/g1", and any other
        // OS with no guid gives "/.cpg-migration-marker/unknown".
        val root = if (destOs == Os.Windows) "C:/" else "/"
        return PathV3("$root$MIGRATION_MARKER_SEGMENT/${deviceMigrationGuid ?: "unknown"}", null, true, true)
    }

    /** True if the set's agent-managed paths contain the Migration marker segment. */
    private fun hasMigrationMarker(set: BackupSetConfig): Boolean =
        set.backupPaths.agentManagedPathSet.value.allPaths.any { it.safePath.contains(MIGRATION_MARKER_SEGMENT) }

    /**
     * Detect an existing Migration set by its marker path or, failing that, by a locked `Migration ...` name plus
     * locked paths and excludes.
     */
    private fun isExistingMigrationSet(set: BackupSetConfig): Boolean {
        // The marker is checked first. The name fallback needs the prefix plus all three locks
        // that createMigrationSet sets, so an unlocked set that merely has a "Migration ..." name
        // stays a normal set.
        if (hasMigrationMarker(set)) return true
        return set.name.value?.startsWith(MIGRATION_SET_NAME_PREFIX) == true &&
            set.name.isLocked && set.backupPaths.pathSet.isLocked && set.backupPaths.userExcludes.isLocked
    }

    /** A fresh [PathSet] stamped with [destOs] and, optionally, seeded with [paths]. */
    private fun newPathSet(destOs: Os, paths: Collection<Path> = emptyList()): PathSet =
        PathSet().apply { this.setOs(destOs) }
            .apply { addPaths(paths) }

    /** Replace the set's selection, temporarily lifting the path-set lock. */
    private fun setSelection(set: BackupSetConfig, pathSet: PathSet) {
        // The lock is restored to whatever it was, so a set that was unlocked stays unlocked.
        val wasLocked = set.backupPaths.pathSet.isLocked
        set.backupPaths.pathSet.isLocked = false
        set.backupPaths.pathSet.value = pathSet
        set.backupPaths.pathSet.isLocked = wasLocked
    }

    /**
     * Default Migration set name is `"Migration <current date>"`. Only when that name already belongs to an
     * existing set is a time suffix appended to keep it unique.
     */
    private fun migrationSetName(sets: BackupSetsConfigMap): String {
        val baseName = "$MIGRATION_SET_NAME_PREFIX${timeService.currentDate}"
        val collides = sets.values.any { it.name.value == baseName }
        // Only an exact match on the base name triggers the time suffix.
        if (!collides) return baseName

        // The base name is taken: append the local time as HH:mm:ss.
        val currentTime = timeService.currentTime.toLocalTime()
        val formattedTime = currentTime.format(MIGRATION_SET_TIME_SUFFIX)

        // For example, "Migration <date> 14:05:09" when the plain "Migration <date>" name is
        // already used.
        return "$baseName $formattedTime"
    }
}
