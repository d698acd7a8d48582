/*
 * Searches the backup archives of a source computer for a `USMT.mig` file and reports the newest
 * version found, or why none could be chosen. `findUsmtFile` walks the source computer's
 * destination usages, skipping targets that are not connected. It builds one archive query per V1
 * usage or per V3 plan, and `searchDestination` runs each query. Every search writes into two
 * accumulators owned by the current call: a `FileVersionSet`, deduplicated by
 * `mergeFileVersionSets`, and a map from file id to each target/backup-set pair it was seen in.
 * The newest eligible version is then looked up in that map to find a destination and backup set
 * to restore from.
 */
package com.lorbetec.service.migration

import com.ixlatra.service.migration.MigrationUtilService
import com.ixlatra.service.model.IServiceModel
import com.renrilin.archive.key.IArchiveKey
import com.renrilin.backup.identity.ArchiveType
import com.renrilin.backup.manifest.FileVersionSet
import com.renrilin.backup.restore.BackupQueryData
import com.renrilin.io.path.FileId
import com.renrilin.keys.BackupSetId
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.AuthScope
import com.renrilin.service.app.SearchFileVersionsService
import com.renrilin.service.backup.BackupService
import jakarta.inject.Inject

/**
 * Locates a Windows `USMT.mig` file within the backup destinations that a source computer has
 * pointed at, and returns information about that file.
 */
@AuthScope
class UsmtArchiveDetectionService @Inject constructor(
    private val serviceModel: IServiceModel,
    private val searchService: SearchFileVersionsService,
    private val migrationUtilService: MigrationUtilService,
    private val backupService: BackupService,
) {
    private val log = LoggerFactory.getLogger(UsmtArchiveDetectionService::class.java, "MIG:: USMT:: ")

    /**
     * Searches every connected destination configured for [sourceComputerGuid] for the Windows `USMT.mig` file and
     * returns information about the most recent version found.
     *
     * @param sourceComputerGuid the source (backed up) computer being migrated
     * @param cutoffTimestampMs when provided, only file versions whose source last-modified timestamp is at or before
     *   this value are considered.
     * @return a [UsmtArchiveDetectionResult]
     */
    fun findUsmtFile(sourceComputerGuid: Long, cutoffTimestampMs: Long? = null): UsmtArchiveDetectionResult {
        // Runs before anything else, so a missing key returns `MissingDataKey` without reading the
        // social network model; otherwise the same key is passed to every search.
        val dataKey = backupService.getDataKey()
        if (dataKey == null) {
            log.warn("Unable to search for USMT file, missing archive data key (sourceComputerGuid={}).", sourceComputerGuid)
            return UsmtArchiveDetectionResult.MissingDataKey
        }

        val socialNetModel = serviceModel.socialNetworkModel
        val targetComputerUsages = socialNetModel.targetComputerUsages
            .filter { it.sourceGuid == sourceComputerGuid }

        // This checks only whether any usage is configured; whether any of them is reachable is
        // reported later as `NoConnectedDestinations`.
        if (targetComputerUsages.isEmpty()) {
            log.info("Source computer is not using any destinations; sourceComputerGuid={}", sourceComputerGuid)
            return UsmtArchiveDetectionResult.NoDestinationsConfigured
        }

        // Both accumulators live only for this call and are filled in place by every
        // `searchDestination` call. Their insertion order decides which pair is chosen at the end.
        val fileVersionSet = FileVersionSet()
        val fileIdToSourceMap = LinkedHashMap<FileId, MutableSet<TargetBackupSetPair>>()
        var hasConnectedDestination = false

        for (usage in targetComputerUsages) {
            val targetGuid = usage.targetGuid
            // A disconnected target is neither searched nor counted, so `hasConnectedDestination`
            // stays false only if every usage's target is offline.
            if (!socialNetModel.getComputer(targetGuid).isConnected) {
                continue
            }
            hasConnectedDestination = true

            when (usage.archiveType) {
                ArchiveType.ARCHIVE_V1 -> {
                    // V1 usages are searched once, with the default backup set id, instead of once per plan.
                    val query = buildBackupQueryData(sourceComputerGuid, targetGuid, BackupSetId.DEFAULT_ID.asPrimitive())
                    searchDestination(dataKey, targetGuid, query, fileIdToSourceMap, fileVersionSet)
                }
                ArchiveType.ARCHIVE_V3 -> {
                    // Each plan with a backup set id gets its own query, so a file found in two
                    // plans of one target records two pairs.
                    for (plan in usage.plans) {
                        val backupSetId = plan.backupSetId
                        if (backupSetId.isEmpty) {
                            log.info("No USMT file found in destination plan, the plan has no backupSetId (targetGuid={}).", targetGuid)
                            continue
                        }
                        val query = buildBackupQueryData(sourceComputerGuid, targetGuid, backupSetId.get().asPrimitive())
                        searchDestination(dataKey, targetGuid, query, fileIdToSourceMap, fileVersionSet)
                    }
                }
                else -> {
                    log.info(
                        "No USMT file found in destination, archive type is not supported (targetGuid={}, archiveType={}).",
                        targetGuid, usage.archiveType,
                    )
                }
            }
        }

        if (!hasConnectedDestination) {
            log.info("Source computer could not connect to any destinations; sourceComputerGuid={}", sourceComputerGuid)
            return UsmtArchiveDetectionResult.NoConnectedDestinations
        }

        // Filtering and selection below read the set returned here, not the `fileVersionSet` that
        // was filled in place.
        val updatedFileVersionSet = migrationUtilService.updateLastModified(fileVersionSet)

        // The cutoff is inclusive: with cutoff 1000 and versions at 900, 1000 and 1200, only 900
        // and 1000 stay eligible, and 1000 is chosen.
        val eligibleVersions = if (cutoffTimestampMs == null) {
            updatedFileVersionSet.fileVersions
        } else {
            updatedFileVersionSet.fileVersions.filter { it.version.sourceLastModified <= cutoffTimestampMs }
        }

        val newestFileVersion = eligibleVersions.maxByOrNull { it.version.sourceLastModified }
            ?: run {
                // Separates "every version is newer than the cutoff" from "nothing was found at
                // all"; both return the same result.
                if (cutoffTimestampMs != null && updatedFileVersionSet.fileVersions.isNotEmpty()) {
                    log.info(
                        "No USMT.mig file versions were found at or before the cutoff, only post-cutoff versions exist " +
                            "(sourceComputerGuid={}, cutoffTimestampMs={}).",
                        sourceComputerGuid, cutoffTimestampMs,
                    )
                } else {
                    log.info("No USMT.mig file versions were found for sourceComputerGuid={}", sourceComputerGuid)
                }
                return UsmtArchiveDetectionResult.NoUsmtFileFound
            }
        // The set for a file id keeps the order pairs were added, so the first destination and
        // plan searched that returned this file id wins.
        val associatedPairs = fileIdToSourceMap[newestFileVersion.fileId]
        val chosenPair = associatedPairs?.firstOrNull()
            ?: run {
                log.warn(
                    "Unable to select USMT file, no target/backup-set pair recorded for the file version (fileVersion={}).",
                    newestFileVersion,
                )
                return UsmtArchiveDetectionResult.NoUsmtFileFound
            }

        val usmtFileInfo = UsmtFileInfo(
            destinationGuid = chosenPair.targetGuid,
            restorePath = newestFileVersion.restorePath,
            backupSetId = chosenPair.backupSetId.asPrimitive(),
            sourceLastModified = newestFileVersion.version.sourceLastModified,
            numBytesToRestore = newestFileVersion.version.sourceLength,
        )
        return UsmtArchiveDetectionResult.Found(usmtFileInfo)
    }

    /**
     * Every query starts at timestamp 0, includes deleted files and asks for a batch of
     * `BATCH_SIZE` (50) starting from `BATCH_LAST_FILEID`; only the target and backup set differ
     * between calls.
     */
    private fun buildBackupQueryData(sourceComputerGuid: Long, targetGuid: Long, backupSetId: Long): BackupQueryData {
        return BackupQueryData.builder(sourceComputerGuid, targetGuid, FILE_ID)
            .timestamp(TIME_STAMP)
            .includeDeletes(INC_DELETED)
            .batch(BATCH_LAST_FILEID, BATCH_SIZE)
            .backupSetId(backupSetId)
            .build()
    }

    /**
     * Each early return below logs the reason and leaves both accumulators unchanged, so a failing
     * destination never stops the others from being searched.
     */
    private fun searchDestination(
        dataKey: IArchiveKey,
        targetGuid: Long,
        backupQueryData: BackupQueryData,
        fileIdToSourceMap: MutableMap<FileId, MutableSet<TargetBackupSetPair>>,
        fileVersionSet: FileVersionSet,
    ) {
        val backupSetId = backupQueryData.backupSetId.orElse(null)
        if (backupSetId == null) {
            log.info("No USMT file found in destination, the archive query is missing a backupSetId (targetGuid={}).", targetGuid)
            return
        }

        val searchResult = searchService.syncSearchFileVersions(
            backupQueryData,
            migrationUtilService.migrationFileSearchRegexFor5UI,
            COMPARE_FILE_NAME_ONLY,
            dataKey,
        )

        // The safe call covers a null `searchResult`. Once `queryData` is known to be non-null,
        // `searchResult` is too, which is why it is read directly below.
        val queryData = searchResult?.backupQueryData
        if (queryData == null) {
            log.info(
                "No USMT file found in destination, the archive search returned no query response " +
                    "(targetGuid={}, backupSetId={}).",
                targetGuid, backupSetId,
            )
            return
        }

        if (queryData.hasError()) {
            log.info(
                "No USMT file found in destination, the archive search returned an error " +
                    "(targetGuid={}, backupSetId={}, error={}).",
                targetGuid, backupSetId, queryData.errorCode,
            )
            return
        }

        val responseFileVersionSet = searchResult.fileVersionSet
        if (responseFileVersionSet == null || responseFileVersionSet.fileVersions.isEmpty()) {
            log.info(
                "No USMT file found in destination, the archive contained no matching .mig files (targetGuid={}, backupSetId={}).",
                targetGuid, backupSetId,
            )
            return
        }

        log.info(
            "Found {} USMT .mig file version(s) in destination (targetGuid={}, backupSetId={}).",
            responseFileVersionSet.fileVersions.size, targetGuid, backupSetId,
        )

        // The pair is recorded for every returned file id, even for versions that the merge then
        // drops as duplicates. A file seen in two destinations therefore keeps both pairs.
        val targetBackupSetPair = TargetBackupSetPair(targetGuid, backupSetId)
        for (fileVersion in responseFileVersionSet.fileVersions) {
            fileIdToSourceMap.getOrPut(fileVersion.fileId) { mutableSetOf() }.add(targetBackupSetPair)
        }

        mergeFileVersionSets(fileVersionSet, responseFileVersionSet)
    }

    /**
     * A candidate is treated as a duplicate when an existing version has the same source checksum
     * and the same source path. For example, a copy of `USMT.mig` with matching path and checksum
     * from a second destination is not added, and the version first added is kept. Each candidate
     * is checked by a linear scan of the existing set.
     */
    private fun mergeFileVersionSets(existing: FileVersionSet, newBatch: FileVersionSet) {
        for (candidate in newBatch.fileVersions) {
            val alreadyPresent = existing.fileVersions.any { present ->
                present.version.sourceChecksum.compareTo(candidate.version.sourceChecksum) == 0 &&
                    present.backupFile.sourcePath == candidate.backupFile.sourcePath
            }
            if (!alreadyPresent) {
                existing.add(candidate)
            }
        }
    }

    /**
     * As a data class, the pair compares by value, so adding the same target and backup set twice
     * for one file id leaves a single entry.
     */
    private data class TargetBackupSetPair(val targetGuid: Long, val backupSetId: BackupSetId)

    /**
     * These fixed query parameters are shared by every query built by `buildBackupQueryData`.
     * `COMPARE_FILE_NAME_ONLY` is passed to the search alongside the migration file regex.
     */
    private companion object {
        private const val TIME_STAMP = 0L
        private const val INC_DELETED = true
        private const val BATCH_SIZE = 50
        private const val COMPARE_FILE_NAME_ONLY = false
        private var BATCH_LAST_FILEID: FileId? = null
        private val FILE_ID: FileId = FileId.NULL_ID
    }
}
