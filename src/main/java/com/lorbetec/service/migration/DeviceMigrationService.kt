/*
 * Stores a completed device migration's guid and start time, and then runs the post-migration work
 * for it. That work sends target metadata to the authority, recomputes the archive preservation
 * window, maps file selections and submits one low-priority restore job per backup destination.
 * startUp must finish waiting for storage before it reads the stored guid and timestamp. The
 * service gets events through the Guava EventBus it registers with in startUp. When a restore of
 * the device-migration subtype starts, its id is recorded on the authority through asynchronous
 * retries. A concurrent set makes sure each id is submitted only once. The preservation window is
 * recomputed at startup, after each migration and whenever the duration setting changes.
 */
package com.lorbetec.service.migration

import com.ixlatra.common.CPVersionService
import com.ixlatra.service.ServiceTimeoutConfig
import com.ixlatra.service.event.RestoreStartedServiceEvent
import com.ixlatra.service.model.IServiceModel
import com.ixlatra.service.model.RestorePriority
import com.renrilin.backup.restore.ClientRestoreSubType
import com.renrilin.backup.restore.ExistingFilesRestoreStrategy
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy
import com.renrilin.backup.restore.RestoreJob
import com.renrilin.backup.restore.RestoreType
import com.renrilin.io.path.Path
import com.renrilin.io.path.PathSet
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.OsInfoUtil
import com.renrilin.retry.AsyncRetryExecutor
import com.renrilin.service.AuthScope
import com.renrilin.service.IAuthorizedService
import com.renrilin.service.backup.BackupService
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.service.settings.SettingsUpdateNotification
import com.renrilin.service.storage.AuthorizedStorageService
import com.renrilin.setting.BooleanSetting
import com.renrilin.setting.LongSetting
import com.renrilin.time.ITimeService
import com.renrilin.utils.InstallType
import com.renrilin.utils.SystemPropertiesService
import com.lorbetec.service.rest.AuthorityRestRequesterProvider
import com.lorbetec.service.userhome.UserHomeService
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService
import jakarta.inject.Inject
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@AuthScope
class DeviceMigrationService @Inject constructor(
    private val eventBus: EventBus,
    private val settingsManager: ISettingsManager,
    private val authorizedStorageService: AuthorizedStorageService,
    private val backupService: BackupService,
    private val timeService: ITimeService,
    private val serviceModel: IServiceModel,
    private val authorityRestRequesterProvider: AuthorityRestRequesterProvider,
    private val asyncRetryExecutor: AsyncRetryExecutor,
    private val osInfoUtil: OsInfoUtil,
    private val versionService: CPVersionService,
    private val systemPropertiesService: SystemPropertiesService,
    private val userHomeService: UserHomeService,
    private val migrationFileSelectionMapper: MigrationFileSelectionMapper
) : AbstractIdleService(), IAuthorizedService {

    private val log = LoggerFactory.getLogger(DeviceMigrationService::class.java, "MIG:: ")

    /**
     * guid of the current device migration, or empty string if no device migration is stored.
     */
    private var deviceMigrationGuid = ""

    /**
     * The steps run in this order: register on the bus, wait for storage, register as a storage
     * dependent, load the stored guid, then push the preservation window to backupService. The
     * guid and the window are read from storage, so they are restored after a restart.
     */
    public override fun startUp() {
        log.debug("STARTING")
        eventBus.register(this)

        val migrationStartTimeoutMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.millis
        log.debug("Waiting {}ms for authorized services", migrationStartTimeoutMs)
        // The storage properties read later in startUp need storage running. The wait is bounded
        // by the authorized-services timeout. A failed wait fails startUp, and shutDown is not
        // called then, so the bus registration is undone here.
        try {
            authorizedStorageService.awaitRunning(migrationStartTimeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            eventBus.unregister(this)
            throw e
        }
        log.trace("Finished waiting for storage to start.")

        // This runs only after awaitRunning has returned, so the registration is made on a storage
        // service that is already running.
        authorizedStorageService.addDependentService(this)

        // An empty string means no migration is stored. recordRestoreOnAuthority and the log lines
        // then use the empty guid as it is.
        deviceMigrationGuid = deviceMigrationGuidFromStorage()

        // With a stored timestamp, this pushes a fresh end timestamp to backupService, or 0 once
        // the window has passed. With no timestamp it leaves backupService untouched.
        updatePreservationWindow()
    }

    /**
     * Only the bus registration is undone; the stored guid and timestamp stay in storage.
     */
    override fun shutDown() {
        log.debug("STOPPING")
        eventBus.unregister(this)
    }

    /**
     * Stores the migration start time and guid, then posts a [ProactiveMigrationCompletedEvent].
     *
     * @param deviceMigrationGuid guid of the device migration.
     */
    fun startDeviceMigration(deviceMigrationGuid: String) {
        // The milliseconds since the epoch at this call become the start of the preservation
        // window that updatePreservationWindow measures from.
        val timestampMs = timeService.now.time
        log.info("Device migration completed for deviceMigrationGuid={}! Migration archive preservation started at {}", deviceMigrationGuid, Instant.ofEpochMilli(timestampMs))
        authorizedStorageService.setPropertyLong(DEVICE_MIGRATION_TIMESTAMP_KEY, timestampMs)
        authorizedStorageService.setPropertyString(DEVICE_MIGRATION_GUID_KEY, deviceMigrationGuid)
        // The field is updated so that later restore recordings use the new guid without reading
        // storage again.
        this.deviceMigrationGuid = deviceMigrationGuid
        // This service subscribes to this event itself, so posting it runs
        // onProactiveMigrationCompleted, which does the post-migration work for this guid.
        eventBus.post(ProactiveMigrationCompletedEvent(deviceMigrationGuid))
    }

    /**
     * Returns null when no timestamp is stored; updatePreservationWindow treats that as 0, which
     * means no window.
     */
    fun timestampMsFromStorage(): Long? {
        return authorizedStorageService.getPropertyLong(DEVICE_MIGRATION_TIMESTAMP_KEY).orElse(null)
    }

    /**
     * Yields the stored guid, or an empty string when none is stored.
     */
    private fun deviceMigrationGuidFromStorage(): String {
        return authorizedStorageService.getPropertyString(DEVICE_MIGRATION_GUID_KEY).orElse("")
            ?: ""
    }

    fun deviceMigrationGuid(): String {
        return deviceMigrationGuid
    }

    /**
     * Runs the steps in a fixed order: user home, authority metadata, preservation window, mapper
     * seeding, full restore, then file selections. Only the metadata update and the file-selection
     * mapping catch their own exceptions. A throw from resolve, apply, seedPreserveAllSourcePaths
     * or startFullRestore ends the handler and skips every step after it.
     */
    @Subscribe
    fun onProactiveMigrationCompleted(event: ProactiveMigrationCompletedEvent) {
        log.info("Running post-migration tasks for deviceMigrationGuid={}", event.deviceMigrationGuid)

        // Resolve and apply the target's user home directory; an unresolved home is logged and not fatal.
        val resolvedUserHomePath = userHomeService.resolve()
        if (resolvedUserHomePath != null) {
            log.info("Resolved target user home directory to {}", resolvedUserHomePath)
            userHomeService.apply(resolvedUserHomePath, false)
        } else {
            log.warn("Unable to resolve target user home directory for deviceMigrationGuid={}", event.deviceMigrationGuid)
        }

        // When the home is unresolved, resolvedUserHomePath is null and is sent as the request's
        // home path.
        updateTargetMetadataOnAuthority(event.deviceMigrationGuid, resolvedUserHomePath)
        // startDeviceMigration has just stored a fresh timestamp, so the window is measured from
        // now. For example, with the default 30 days, a start at T gives an end of T plus 30 days.
        updatePreservationWindow()

        // Seed the mapper with the source paths to preserve before the restore starts.
        migrationFileSelectionMapper.seedPreserveAllSourcePaths(event.deviceMigrationGuid)

        startFullRestore(event.deviceMigrationGuid)
        // Runs after the full restore is submitted; gated by DEVICE_MIGRATION_FILE_SELECTION_MAPPING_ENABLED.
        migrateFileSelections(event.deviceMigrationGuid)
    }

    private fun migrateFileSelections(deviceMigrationGuid: String) {
        // Only an explicit true goes on; false or a null setting skips the mapping.
        if (settingsManager.getGeneralSetting(DEVICE_MIGRATION_FILE_SELECTION_MAPPING_ENABLED) != true) {
            log.info(
                "Skipping file-selection migration for deviceMigrationGuid={} as it is disabled by setting",
                deviceMigrationGuid,
            )
            return
        }

        // Mapping is best-effort; failures are logged.
        try {
            val result = migrationFileSelectionMapper.migrateFileSelections(deviceMigrationGuid)
            log.info(
                "File-selection migration result for deviceMigrationGuid={}: {}",
                deviceMigrationGuid,
                result,
            )
        } catch (e: Exception) {
            log.error("Exception during file-selection migration for deviceMigrationGuid={}", deviceMigrationGuid, e)
        }
    }

    /**
     * Ignores every restore whose job subtype is not DEVICE_MIGRATION, the subtype
     * startFullRestore sets on its jobs.
     */
    @Subscribe
    fun onRestoreStarted(event: RestoreStartedServiceEvent) {
        val restoreJob = event.getRestoreJob()
        if (restoreJob.clientRestoreSubType != ClientRestoreSubType.DEVICE_MIGRATION) {
            return
        }
        log.info("Migration restore started: restoreId={}, deviceMigrationGuid={}", restoreJob.restoreId, deviceMigrationGuid)
        recordRestoreOnAuthorityAsync(restoreJob.restoreId)
    }

    /**
     * A list of all restoreIds that have been recorded with the authority. This is used
     * to prevent duplicate submissions if [recordRestoreOnAuthorityAsync] is called
     * overlapping times for the same [restoreId].
     *
     * When a restore record attempt is outstanding (scheduled or in flight) its restore
     * id will be in this set. Once we successfully record the restore on the authority,
     * we let the restore id stay in the list. Subsequent calls will no-op.
     */
    private val restoreIdsRecordedOnAuthority: MutableSet<Long> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Records the restore on the authority, retrying asynchronously. See [recordRestoreOnAuthority]
     * for the synchronous version of this.
     */
    fun recordRestoreOnAuthorityAsync(restoreId: Long) {
        // add on the ConcurrentHashMap-backed set is an atomic test-and-insert. If two calls with
        // the same id overlap, exactly one of them submits work.
        if (!restoreIdsRecordedOnAuthority.add(restoreId)) {
            log.debug("Skipping recordRestoreOnAuthority, already in flight or recorded for restoreId={}", restoreId)
            return
        }

        // The task throws RestoreRecordOnAuthorityException on any failure, and that throw is how
        // the executor sees the attempt failed. The last lambda removes the id from the set, so a
        // later call with the same id is no longer skipped. When it is invoked is decided by
        // AsyncRetryExecutor.
        asyncRetryExecutor.submit(
            "recordRestoreOnAuthority",
            Duration.ofSeconds(RECORD_RESTORE_RETRY_FIRST_ATTEMPT_DELAY_SECONDS),
            Duration.ofSeconds(RECORD_RESTORE_RETRY_INITIAL_DELAY_SECONDS),
            Duration.ofHours(RECORD_RESTORE_RETRY_MAX_DURATION_HOURS),
            { recordRestoreOnAuthority(restoreId) },
            { restoreIdsRecordedOnAuthority.remove(restoreId) },
        )
    }

    /**
     * Makes a single attempt with no retry. A missing requester, a status of 300 or above, or any
     * exception is only logged, so migration handling goes on either way.
     */
    private fun updateTargetMetadataOnAuthority(deviceMigrationGuid: String, userHomePath: String?) {
        try {
            val myComputer = serviceModel.socialNetworkModel.myComputer
            // A root install is reported as SYSTEM; any other install is reported as USER.
            val installType = if (systemPropertiesService.isRootInstall) InstallType.SYSTEM else InstallType.USER
            val request = UpdateTargetMetadataRequest(
                osInfoUtil.osName,
                osInfoUtil.osHostname,
                osInfoUtil.osVersion,
                osInfoUtil.osArch,
                osInfoUtil.osDistribution,
                osInfoUtil.osDistributionVersion,
                userHomePath,
                myComputer.serialNumber,
                installType,
                versionService.versionNumber.toString(),
                versionService.buildNumber,
            )
            // The guid is put into the path as given; an empty guid leaves an empty path segment.
            val endpoint = "/api/v3/device/migration/$deviceMigrationGuid/update-target-metadata"

            val authorityRestRequester = authorityRestRequesterProvider.authorityRestRequester
            // The safe-call chain turns a missing requester, or a null from put, body or execute,
            // into a null response, which is logged as the requester being unavailable.
            val authResponse = authorityRestRequester?.put(endpoint)?.body(request)?.execute()
            if (authResponse == null) {
                log.warn("Failed to update target metadata on authority: deviceMigrationGuid={}, rest requester not available", deviceMigrationGuid)
                return
            }
            // Any status below 300 counts as success here, including 1xx; recordRestoreOnAuthority
            // accepts only 200 to 299.
            if (authResponse.status >= 300) {
                log.warn(
                    "Failed to update target metadata on authority: deviceMigrationGuid={}, status={}, body={}",
                    deviceMigrationGuid,
                    authResponse.status,
                    authResponse.body,
                )
                return
            }

            log.info("Successfully updated target metadata on authority: deviceMigrationGuid={}", deviceMigrationGuid)
        } catch (e: Exception) {
            log.error("Exception while updating target metadata on authority: deviceMigrationGuid={}", deviceMigrationGuid, e)
        }
    }

    /**
     * The guid is read from the field when each attempt runs, not when the restore started. A
     * retry that runs after startDeviceMigration has stored a new guid therefore uses the new
     * guid. The local copy keeps the endpoint and any exception message consistent within one
     * attempt.
     */
    private fun recordRestoreOnAuthority(restoreId: Long) {
        val migrationGuid = deviceMigrationGuid
        val endpoint = "/api/v3/device/migration/$migrationGuid/restore/$restoreId"

        val authorityRestRequester = authorityRestRequesterProvider.authorityRestRequester
        val authResponse = authorityRestRequester?.post(endpoint)?.execute()
            ?: throw RestoreRecordOnAuthorityException(restoreId, migrationGuid, "REST requester not available")
        // Any status outside 2xx is thrown rather than logged, so the retry executor treats it as
        // a failed attempt. For example, 404 throws with the status and body in the message.
        if (authResponse.status !in 200..299) {
            throw RestoreRecordOnAuthorityException(restoreId, migrationGuid, "authority returned an unsuccessful response", authResponse.status, authResponse.body)
        }

        log.info("Successfully recorded migration restore on authority: restoreId={}, deviceMigrationGuid={}", restoreId, migrationGuid)
    }

    @Subscribe
    fun onSettingsUpdate(notification: SettingsUpdateNotification) {
        // Changes to any other setting do not move the window.
        if (notification.hasSettingChanged(MIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS)) {
            log.info("Migration archive preservation duration changed; recalculating window.")
            updatePreservationWindow()
        }
    }

    /**
     * Builds the message from the reason and ids. Status and body are appended only when a status
     * is passed, so the missing-requester case leaves both out, and a null body prints as "null".
     */
    private class RestoreRecordOnAuthorityException(
        restoreId: Long,
        deviceMigrationGuid: String,
        reason: String,
        responseStatus: Int? = null,
        responseBody: String? = null,
    ) : Exception(
        buildString {
            append("Unable to record migration restore on authority, ")
            append(reason)
            append("; restoreId=")
            append(restoreId)
            append(", deviceMigrationGuid=")
            append(deviceMigrationGuid)
            if (responseStatus != null) {
                append(", status=")
                append(responseStatus)
                append(", body=")
                append(responseBody)
            }
        },
    )

    private fun updatePreservationWindow() {
        // A null setting falls back to 30 days. A value below 1, such as 0 or -5, returns without
        // calling backupService, so any end timestamp set earlier stays in place.
        val preservationDuration = settingsManager.getGeneralSetting(MIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS) ?: 30L
        if (preservationDuration < 1) {
            return
        }
        // A missing timestamp becomes 0, so with no migration stored nothing is pushed to
        // backupService.
        val timestampMs = timestampMsFromStorage() ?: 0L
        if (timestampMs <= 0L) {
            return
        }
        // For example, a timestamp of 1_000_000_000_000 plus 30 days (2_592_000_000 ms) ends at
        // 1_002_592_000_000. A day count large enough to pass the range of Instant or long
        // milliseconds makes plus or toEpochMilli throw.
        val preservationEndTimestampMs = Instant.ofEpochMilli(timestampMs)
            .plus(Duration.ofDays(preservationDuration))
            .toEpochMilli()
        // The end must be strictly later than now; an end equal to now counts as expired, and 0 is
        // pushed.
        if (preservationEndTimestampMs > timeService.now.time) {
            val preservationEnd = Instant.ofEpochMilli(preservationEndTimestampMs)
            log.info("Migration archive preservation window recalculated; now ends at {} for deviceMigrationGuid={}", preservationEnd, deviceMigrationGuid)
            backupService.setMigrationArchivePreservationEndTimestamp(preservationEndTimestampMs)
        } else {
            log.info("Migration archive preservation window has expired for deviceMigrationGuid={}", deviceMigrationGuid)
            backupService.setMigrationArchivePreservationEndTimestamp(0L)
        }
    }

    /**
     * Submits one low-priority restore job per destination covering the paths of all backup sets.
     */
    private fun startFullRestore(deviceMigrationGuid: String) {
        // As with file-selection mapping, only an explicit true enables the restore.
        if (settingsManager.getGeneralSetting(DEVICE_MIGRATION_FULL_RESTORE_ENABLED) != true) {
            log.info("Skipping full restore for deviceMigrationGuid={} as it is disabled by setting", deviceMigrationGuid)
            return
        }
        // When backupService is not ready nothing is submitted, and this method does not retry the
        // restore later.
        if (!backupService.isReady) {
            log.warn("Cannot trigger migration restore: backup manager not available; deviceMigrationGuid={}", deviceMigrationGuid)
            return
        }
        log.info("Starting full restore: deviceMigrationGuid={}", deviceMigrationGuid)
        // The current user and this computer's guid become the user and source of every job
        // submitted below.
        val self = backupService.self
        val userId = self.userId
        val sourceGuid = self.guid

        // Group the backup sets' path sets by their destination id.
        val restorePathsByDestinationGuid = LinkedHashMap<Long, MutableList<PathSet>>()
        // LinkedHashMap keeps destinations in the order they are first seen, so jobs are submitted
        // in backup-set iteration order.
        for (backupSet in backupService.config.backupSets.values) {
            // Backup sets with no paths are skipped before their destinations are looked at.
            val pathSet = backupSet.backupPaths.combinedAgentPathSet
            if (pathSet.allPaths.isEmpty()) {
                log.info(
                    "Skip migration restore for backupSet={}, no backup paths configured; deviceMigrationGuid={}",
                    backupSet.name, deviceMigrationGuid,
                )
                continue
            }

            // Only the first destination of each backup set is used.
            val targetDestination = backupSet.destinations.values.firstOrNull()
            if (targetDestination == null) {
                log.info(
                    "Skip migration restore for backupSet={}, no destinations configured; deviceMigrationGuid={}",
                    backupSet.name, deviceMigrationGuid,
                )
                continue
            }

            // Backup sets whose first destination shares an id merge into one list. For example,
            // sets A and B both aimed at destination 5 give a single job with both path sets.
            restorePathsByDestinationGuid.getOrPut(targetDestination.getId()) { mutableListOf() }.add(pathSet)
        }

        restorePathsByDestinationGuid.forEach { (targetGuid, pathSets) ->
            val restorePathSets = pathSets.withoutOverlappingSelections()
            if (restorePathSets.isEmpty()) {
                log.info(
                    "Skip migration restore for targetId={}, no selected paths remain after normalization; deviceMigrationGuid={}",
                    targetGuid,
                    deviceMigrationGuid,
                )
                return@forEach
            }

            val restoreJob =
                RestoreJob(userId, sourceGuid, targetGuid)

            // When no computer or node guid is found, the job is submitted without a node guid.
            setNodeGuid(targetGuid, restoreJob)
            restoreJob.setIncludeDeleted(false)
            restoreJob.setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy.CURRENT)
            restoreJob.setUserName(null)

            // A missing data key does not stop the submission; it only adds the log line below.
            backupService.getDataKey()?.let {
                restoreJob.setDataKey(it)
            } ?: log.info(
                "Submitting full restore without an archive data key; it will remain queued until the key is resolved (deviceMigrationGuid={})",
                deviceMigrationGuid,
            )

            // Byte and file totals are left unset for this bulk restore.
            restoreJob.setNumBytesToRestore(0L)
            restoreJob.setNumFilesToRestore(0)
            // Every restore group gets the same constant timestamp.
            restorePathSets.forEach { pathSet ->
                restoreJob.addRestoreGroup(pathSet, RESTORE_GROUP_TIMESTAMP)
            }
            // Skip existing files that are newer.
            restoreJob.setExistingFileRestoreStrategy(ExistingFilesRestoreStrategy.SKIP_IF_NEWER)
            restoreJob.setValidate(true)
            restoreJob.setLocalRestore(false)
            restoreJob.setRestoreType(RestoreType.CLIENT)
            restoreJob.setClientRestoreSubType(ClientRestoreSubType.DEVICE_MIGRATION)
            // The accepting guid is this computer's own guid.
            restoreJob.setAcceptingGuid(serviceModel.socialNetworkModel.myComputer.guid)

            // Each job goes in at LOW priority, one per destination that still has paths after
            // normalization.
            backupService.addRestore(restoreJob, RestorePriority.LOW)
            // The two path totals show how many paths the overlap normalization removed.
            log.info(
                "Migration restore job submitted successfully: restoreId={}, targetId={}, {} restore groups, {} total paths ({} before overlap normalization); deviceMigrationGuid={}",
                restoreJob.getRestoreId(), targetGuid, restorePathSets.size, restorePathSets.sumOf { it.allPaths.size }, pathSets.sumOf { it.allPaths.size },
                deviceMigrationGuid,
            )
        }
    }

    /**
     * Walks the path sets in order, checking each path against the sets already kept. A selected
     * path is dropped when an earlier kept set covers its whole subtree; unselected paths are
     * always kept, and a set left empty is omitted. For example, if set 1 selects /home with no
     * exclusions, set 2's selected /home/docs is dropped. If set 1 also has /home/docs/tmp
     * unselected, /home/docs is kept, because that exclusion lies inside it. Paths are never
     * compared with paths of their own set.
     */
    private fun List<PathSet>.withoutOverlappingSelections(): List<PathSet> {
        val normalized = mutableListOf<PathSet>()
        for (pathSet in this) {
            val deduped = PathSet()
            for (path in pathSet.allPaths) {
                if (!path.isSelected || !normalized.any { it.coversEntireSubtree(path) }) {
                    deduped.addPath(path)
                } else {
                    log.info("Dropping already-covered migration restore path={}", path.safePath)
                }
            }
            if (!deduped.isEmpty) {
                normalized.add(deduped)
            }
        }
        return normalized
    }

    /**
     * Covered means this set treats path as selected and holds no unselected entry that path
     * contains, so restoring path again through another set would add nothing.
     */
    private fun PathSet.coversEntireSubtree(path: Path): Boolean {
        return isSelected(path) && allPaths.none { !it.isSelected && path.contains(it) }
    }

    /**
     * Looks up the target's computer in the social network model and copies its node guid onto the
     * job. A missing computer or node guid is logged at debug and leaves the job unchanged.
     */
    private fun setNodeGuid(targetGuid: Long, restoreJob: RestoreJob) {
        val computer = serviceModel.socialNetworkModel.getComputer(targetGuid)
        if (computer == null) {
            log.debug("No computer found. target={}", targetGuid)
            return
        }
        val nodeGuid = computer.getNodeGuid()
        if (nodeGuid == null) {
            log.debug("No node found. target={} computer={}", targetGuid, computer)
            return
        }
        log.debug("found nodeGuid={}. target={}", nodeGuid, targetGuid)
        restoreJob.setNodeGuid(nodeGuid)
    }

    /**
     * Holds the setting definitions with their defaults, the storage property keys and the retry
     * timings used above.
     */
    companion object {
        /**
         * Number of days to preserve migration archives.
         */
        val MIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS: LongSetting =
            LongSetting("device_migration_archivePreservation_durationInDays", 30L)

        /**
         * Controls whether the full archive restore is triggered when a device migration starts.
         */
        val DEVICE_MIGRATION_FULL_RESTORE_ENABLED: BooleanSetting =
            BooleanSetting("device_migration_fullRestoreEnabled", true)

        /**
         * Controls whether entry to device migration is allowed.
         */
        val DEVICE_MIGRATION_ENABLED: BooleanSetting =
            BooleanSetting("device_migration_enabled", true)

        /**
         * Read by migrateFileSelections. Defaults to true, so the mapping runs unless the setting
         * is turned off.
         */
        val DEVICE_MIGRATION_FILE_SELECTION_MAPPING_ENABLED : BooleanSetting =
            BooleanSetting("device_migration_fileSelectionMappingEnabled", true)

        // restore group timestamp used for every restore group
        private const val RESTORE_GROUP_TIMESTAMP = 0L
        // timestamp of when the device migration archive preservation started
        private const val DEVICE_MIGRATION_TIMESTAMP_KEY = "device_migration_timestamp"
        // guid of the current device migration
        private const val DEVICE_MIGRATION_GUID_KEY = "device_migration_guid"

        /**
         * These three values are passed to asyncRetryExecutor.submit as the first-attempt delay,
         * the initial retry delay and the overall retry duration. How the delays grow between
         * attempts is up to the executor.
         */
        private const val RECORD_RESTORE_RETRY_FIRST_ATTEMPT_DELAY_SECONDS = 30L
        private const val RECORD_RESTORE_RETRY_INITIAL_DELAY_SECONDS = 15L
        private const val RECORD_RESTORE_RETRY_MAX_DURATION_HOURS = 26L
    }
}
