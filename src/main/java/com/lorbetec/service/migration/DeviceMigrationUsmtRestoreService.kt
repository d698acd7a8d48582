package com.lorbetec.service.migration

import com.ixlatra.service.ServiceTimeoutConfig
import com.ixlatra.service.event.RestoreStartedServiceEvent
import com.ixlatra.service.event.RestoreStoppedServiceEvent
import com.ixlatra.service.migration.IUsmtFactory
import com.ixlatra.service.migration.MigrationService
import com.ixlatra.service.migration.MigrationUtilService
import com.ixlatra.service.migration.USMT
import com.ixlatra.service.migration.USMTArgumentsBuilder
import com.ixlatra.service.migration.USMTFileManipulationTools
import com.ixlatra.service.migration.UsmtRestorePendingCheck
import com.ixlatra.service.model.IServiceModel
import com.ixlatra.service.model.RestorePriority
import com.renrilin.archive.key.IArchiveKey
import com.renrilin.backup.restore.ClientRestoreSubType
import com.renrilin.backup.restore.ExistingFilesRestoreStrategy
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy
import com.renrilin.backup.restore.RestoreJob
import com.renrilin.backup.restore.RestoreType
import com.renrilin.backup.restore.SystemRestoreJob
import com.renrilin.engine.v3.IPlanNetworkService
import com.renrilin.io.FileUtilityService
import com.renrilin.io.path.PathSet
import com.renrilin.keys.BackupSetId
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.ICPNative
import com.renrilin.os.win.IWindowsFileMetadata
import com.renrilin.os.win.detect.WinUserInformationUtility
import com.renrilin.service.AuthScope
import com.renrilin.service.IAuthorizedService
import com.renrilin.service.backup.BackupService
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.service.storage.AuthorizedStorageService
import com.renrilin.setting.LongSetting
import com.renrilin.time.ITimeService
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService

import jakarta.inject.Inject

import java.time.Duration
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

/**
 * Automated USMT settings restore for device migration.
 *
 * Steps on [onProactiveMigrationCompleted]:
 *  - Evaluate USMT eligibility.
 *  - If USMT preconditions are met:
 *      - restore the USMT .mig file from the archive at [RestorePriority.LOW];
 *      - when the restore completes without errors, match a backed-up profile to the
 *        current user and run a LoadState import.
 *  - Else if USMT is required but not installed yet, or archive destinations are offline:
 *      - recheck the preconditions periodically until a shared deadline.
 *  - Else:
 *      Log the problem and skip the USMT restore.
 */
@Suppress("LongParameterList")
@AuthScope
class DeviceMigrationUsmtRestoreService @Inject constructor(
    private val eventBus: EventBus,
    private val serviceModel: IServiceModel,
    private val backupService: BackupService,
    private val usmtEligibilityService: UsmtEligibilityService,
    private val usmtArchiveDetectionService: UsmtArchiveDetectionService,
    private val usmtProfileMatcher: UsmtProfileMatcher,
    private val planNetworkService: IPlanNetworkService,
    private val fileUtilityService: FileUtilityService,
    private val usmtArgumentsBuilder: USMTArgumentsBuilder,
    private val icpNative: ICPNative,
    private val windowsFileMetadata: IWindowsFileMetadata,
    private val migrationUtilService: MigrationUtilService,
    private val usmtFactory: IUsmtFactory,
    private val winUserInformationUtility: WinUserInformationUtility,
    private val usmtFileManipulationTools: USMTFileManipulationTools,
    /** Runs the LoadState import off the bus thread so we don't block other services. */
    private val importExecutor: ExecutorService,
    private val settingsManager: ISettingsManager,
    private val authorizedStorageService: AuthorizedStorageService,
    private val timeService: ITimeService,
    private val scheduledExecutorService: ScheduledExecutorService,
    private val deviceMigrationService: DeviceMigrationService,
) : AbstractIdleService(),
    IAuthorizedService,
    UsmtRestorePendingCheck {
    private val log = LoggerFactory.getLogger(javaClass, "MIG:: USMT:: ")
    /**
     * isReady is true only with both reasons null. Otherwise exactly one of waitingReason or
     * terminalFailureReason is set.
     */
    private data class WaitConditionStatus(
        val isReady: Boolean,
        val waitingReason: String? = null,
        val terminalFailureReason: String? = null,
    )

    // The in-flight USMT restore, matched by the restore-event handlers. Cleared once
    // the restore stops; @Volatile because the restore events arrive on bus threads.
    @Volatile private var pendingRestoreId: Long? = null
    @Volatile private var pendingDeviceMigrationGuid: String? = null

    // Ensures only one follow-up check is armed at a time.
    @Volatile private var followUpCheckScheduled = false
    @Volatile private var stopped = false

    public override fun startUp() {
        eventBus.register(this)
        stopped = false
        // Both services must be running before the pending flag below is read from storage; a
        // failed wait undoes the bus registration, as shutDown is not called then.
        val timeoutMillis = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.millis
        try {
            authorizedStorageService.awaitRunning(timeoutMillis, TimeUnit.MILLISECONDS)
            deviceMigrationService.awaitRunning(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            eventBus.unregister(this)
            throw e
        }
        authorizedStorageService.addDependentService(this)
        // If a precondition wait was mid-flight when the process exited, re-arm the waiter.
        // The wait deadline derives from the stored migration start time plus the configured wait duration.
        if (this.isRestorePending()) {
            log.info(
                "Resuming pending USMT precondition wait after startup (deviceMigrationGuid={}, deadline={}).",
                deviceMigrationService.deviceMigrationGuid(),
                Instant.ofEpochMilli(this.pendingWaitDeadline()),
            )
            // The flag is already set here. It is written again so the resumed wait goes through
            // the same path as a fresh one. The timer is re-armed because in-memory timers do not
            // survive a restart.
            markRestorePending()
            scheduleFollowUpCheck()
        }
    }

    override fun shutDown() {
        // Stop follow-up checks; the persisted pending wait stays, so the next startUp resumes it.
        stopped = true
        eventBus.unregister(this)
        // Stop any in-flight import.
        importExecutor.shutdownNow()
    }

    @Subscribe
    fun onProactiveMigrationCompleted(event: ProactiveMigrationCompletedEvent) {
        startRestore(event.deviceMigrationGuid)
    }

    private fun startRestore(deviceMigrationGuid: String) {
        // Mark the restore pending while it is evaluated and run.
        markRestorePending()
        try {
            log.info("Evaluating automated USMT settings restore (deviceMigrationGuid={}).", deviceMigrationGuid)
            if (usmtEligibilityService.isUsmtEligible()) {
                submitRestore(deviceMigrationGuid)
            } else if (usmtEligibilityService.isAwaitingUsmtInstall()) {
                // USMT is required but LoadState.exe isn't installed yet; wait for it to appear.
                beginWaitingForInstall(deviceMigrationGuid)
            } else {
                log.info("Skipping USMT restore, device is not USMT-eligible (deviceMigrationGuid={}).", deviceMigrationGuid)
                clearPendingWait()
            }
        } catch (e: Exception) {
            // The id may already be recorded if addRestore threw. Clearing it keeps later restore
            // events from matching an attempt that was abandoned.
            pendingRestoreId = null
            log.warn(
                "Unable to start automated USMT restore, unexpected error - continuing migration (deviceMigrationGuid={}).",
                deviceMigrationGuid,
                e,
            )
            clearPendingWait()
        }
    }

    // Eligible path: start the actual USMT restore. The restore's start/stop events arrive later;
    // onRestoreStarted/onRestoreStopped match the restore by its unique restoreId.
    private fun submitRestore(deviceMigrationGuid: String) {
        // This returns without clearing the flag or arming a timer. When reached from
        // runFollowUpChecks, the flag is still set, so the next check is re-armed there. When
        // reached from startRestore, only the next startup resumes.
        if (!backupService.isReady) {
            log.warn(
                "Unable to start USMT restore, backup manager is not available (deviceMigrationGuid={}).",
                deviceMigrationGuid,
            )
            return
        }
        val me = backupService.self
        val sourceComputerGuid = me.guid
        // The migration start time may be null. It is passed through unchanged, the same way
        // checkArchiveConnectivityWait does.
        val usmtFileInfo = when (val detection = usmtArchiveDetectionService.findUsmtFile(sourceComputerGuid, deviceMigrationService.timestampMsFromStorage())) {
            is UsmtArchiveDetectionResult.Found -> detection.usmtFileInfo
            UsmtArchiveDetectionResult.NoConnectedDestinations -> {
                // Destinations may come online later; wait until the shared deadline.
                beginWaitingForArchiveConnectivity(deviceMigrationGuid)
                return
            }
            UsmtArchiveDetectionResult.NoDestinationsConfigured -> {
                clearPendingWait()
                log.info(
                    "Skipping USMT restore, source computer has no configured destinations (sourceComputerGuid={}, deviceMigrationGuid={}).",
                    sourceComputerGuid,
                    deviceMigrationGuid,
                )
                return
            }
            UsmtArchiveDetectionResult.NoUsmtFileFound -> {
                // Nothing to restore; this attempt does not retry.
                clearPendingWait()
                log.info(
                    "Skipping USMT restore, no USMT settings file found in the archive (sourceComputerGuid={}, deviceMigrationGuid={}).",
                    sourceComputerGuid,
                    deviceMigrationGuid,
                )
                return
            }
            UsmtArchiveDetectionResult.MissingDataKey -> {
                // A missing key is treated as terminal here.
                clearPendingWait()
                log.warn(
                    "Unable to start USMT restore, missing archive data key for archive detection (sourceComputerGuid={}, deviceMigrationGuid={}).",
                    sourceComputerGuid,
                    deviceMigrationGuid,
                )
                return
            }
        }
        log.info(
            "Found USMT settings file in the archive (destinationGuid={}, backupSetId={}, lastModified={}, bytes={}, deviceMigrationGuid={}).",
            usmtFileInfo.destinationGuid,
            usmtFileInfo.backupSetId,
            usmtFileInfo.sourceLastModified,
            usmtFileInfo.numBytesToRestore,
            deviceMigrationGuid,
        )
        // backupService.dataKey may still be null if key retrieval has not resolved yet.
        // That is not a stop condition: the restore stays queued until the key is resolved.
        val dataKey = backupService.dataKey
        if (dataKey == null) {
            log.info(
                "Submitting USMT .mig restore without an archive data key; it will remain queued until the key is resolved (deviceMigrationGuid={}).",
                deviceMigrationGuid,
            )
        }
        // The directory is emptied before each submission, so files from an earlier attempt cannot
        // be flattened or imported with this one.
        clearRestoreDirectory()
        val restoreJob = buildRestoreJob(me.userId, sourceComputerGuid, usmtFileInfo, dataKey)
        // Track the restore by its unique id — recorded before addRestore so
        // the restore-event handlers (which read this) see it.
        pendingDeviceMigrationGuid = deviceMigrationGuid
        pendingRestoreId = restoreJob.restoreId
        backupService.addRestore(restoreJob, RestorePriority.LOW)
        log.info(
            "Submitted USMT .mig restore, awaiting completion (restoreId={}, destinationGuid={}, deviceMigrationGuid={}).",
            restoreJob.restoreId,
            usmtFileInfo.destinationGuid,
            deviceMigrationGuid,
        )
    }

    // USMT is required but not installed: wait for the install until the shared deadline.
    private fun beginWaitingForInstall(deviceMigrationGuid: String) {
        // This reads the same setting as pendingWaitDeadline(), so disabling it here also makes
        // any deadline equal to the migration start time.
        val waitHours = settingsManager.getGeneralSetting(USMT_INSTALL_WAIT_DURATION_IN_HOURS) ?: DEFAULT_INSTALL_WAIT_HOURS
        // A non-positive setting disables the wait.
        if (waitHours <= 0L) {
            log.warn(
                "USMT is required but not installed and the install wait is disabled; skipping USMT restore (loadStatePath={}, deviceMigrationGuid={}).",
                usmtEligibilityService.configuredLoadStatePath(),
                deviceMigrationGuid,
            )
            clearPendingWait()
            return
        }
        // The deadline is used only for logging here. It may already have passed, in which case
        // the first follow-up check that finds the preconditions unmet ends the wait.
        val deadline = pendingWaitDeadline()
        log.warn(
            "USMT is required but LoadState.exe is not installed; waiting for USMT preconditions until deadline (deadline={}, loadStatePath={}, deviceMigrationGuid={}).",
            Instant.ofEpochMilli(deadline),
            usmtEligibilityService.configuredLoadStatePath(),
            deviceMigrationGuid,
        )
        scheduleFollowUpCheck()
    }

    // No archive destination is connected: keep waiting so a later follow-up check can find one online.
    private fun beginWaitingForArchiveConnectivity(deviceMigrationGuid: String) {
        val waitHours = settingsManager.getGeneralSetting(USMT_INSTALL_WAIT_DURATION_IN_HOURS) ?: DEFAULT_INSTALL_WAIT_HOURS
        // A non-positive setting disables the wait.
        if (waitHours <= 0L) {
            log.warn(
                "USMT archive destinations are offline and archive wait is disabled; skipping USMT restore (deviceMigrationGuid={}).",
                deviceMigrationGuid,
            )
            clearPendingWait()
            return
        }
        val deadline = pendingWaitDeadline()
        log.info(
            "USMT archive destinations are offline; waiting for USMT preconditions until deadline (deadline={}, deviceMigrationGuid={}).",
            Instant.ofEpochMilli(deadline),
            deviceMigrationGuid,
        )
        scheduleFollowUpCheck()
    }

    // Arms a one-shot timer for the next follow-up check: fast retries shortly after the
    // migration started, a steady interval afterwards.
    private fun scheduleFollowUpCheck() {
        // Repeated calls while a timer is armed do not stack further timers.
        if (followUpCheckScheduled) return
        followUpCheckScheduled = true
        // Example: started 4 minutes ago gives a 2-minute delay; started 15 minutes ago gives a
        // 10-minute delay.
        val delayMinutes = nextFollowUpIntervalMinutes()
        log.info(
            "Scheduling next USMT precondition follow-up check in {} minute(s) (fastRetry={}).",
            delayMinutes,
            delayMinutes == FAST_RETRY_INTERVAL_MINUTES,
        )
        scheduledExecutorService.schedule({ runFollowUpChecks() }, delayMinutes, TimeUnit.MINUTES)
    }

    // Without a stored migration start time the steady interval is used.
    private fun nextFollowUpIntervalMinutes(): Long {
        // elapsed < 10 minutes gives 2; anything later, including exactly 10, gives 10.
        val startedAt = deviceMigrationService.timestampMsFromStorage() ?: return STEADY_STATE_CHECK_INTERVAL_MINUTES
        val elapsedMillis = timeService.now.time - startedAt
        return if (elapsedMillis < Duration.ofMinutes(FAST_RETRY_DURATION_MINUTES).toMillis()) {
            FAST_RETRY_INTERVAL_MINUTES
        } else {
            STEADY_STATE_CHECK_INTERVAL_MINUTES
        }
    }

    // Rechecks the install and archive preconditions.
    // When both are ready, start the restore. When one becomes terminal, bail.
    // Otherwise re-arm unless the wait deadline has been reached.
    private fun runFollowUpChecks() {
        // Clear the flag first so this in-flight invocation's own scheduleFollowUpCheck() can
        // arm the next check; bail before any work if a stop has been requested.
        followUpCheckScheduled = false
        if (stopped) return
        // The deadline is read once before the checks, so a check that takes a long time is judged
        // against the deadline as it stood at the start.
        val deadline = pendingWaitDeadline()
        val deviceMigrationGuid = deviceMigrationService.deviceMigrationGuid()
        try {
            // Both checks always run, even if the first is not ready, so the deadline log can list
            // every unmet condition.
            val installStatus = checkInstallWait()
            val archiveStatus = checkArchiveConnectivityWait()
            // Terminal states abandon the wait.
            if (installStatus.terminalFailureReason != null) {
                log.info(
                    "Abandoning USMT precondition wait; install precondition became terminal (reason={}, deviceMigrationGuid={}).",
                    installStatus.terminalFailureReason,
                    deviceMigrationGuid,
                )
                clearPendingWait()
            } else if (archiveStatus.terminalFailureReason != null) {
                log.info(
                    "Abandoning USMT precondition wait; archive precondition became terminal (reason={}, deviceMigrationGuid={}).",
                    archiveStatus.terminalFailureReason,
                    deviceMigrationGuid,
                )
                clearPendingWait()
            } else {
                // Readiness is tested before the deadline, so preconditions met on the very check
                // that reaches the deadline still start the restore.
                if (installStatus.isReady && archiveStatus.isReady) {
                    log.info(
                        "USMT preconditions are now satisfied after waiting; proceeding with automated USMT restore (deviceMigrationGuid={}).",
                        deviceMigrationGuid,
                    )
                    submitRestore(deviceMigrationGuid)
                    // This returns past the re-arm below. Once a restore is submitted, the restore
                    // events and runImport take over, and the flag stays set until they finish.
                    return
                }
                if (timeService.now.time >= deadline) {
                    val unmetConditions = listOfNotNull(installStatus.waitingReason, archiveStatus.waitingReason)
                    log.error(
                        "Unable to run USMT during device migration, not all USMT preconditions were met before the shared wait deadline (deadline={}, unmetConditions={}, loadStatePath={}, deviceMigrationGuid={}).",
                        Instant.ofEpochMilli(deadline),
                        unmetConditions,
                        usmtEligibilityService.configuredLoadStatePath(),
                        deviceMigrationGuid,
                    )
                    // With the flag cleared, the isRestorePending test below stops the follow-up
                    // loop.
                    clearPendingWait()
                }
            }
        } catch (e: Exception) {
            // An unexpected error does not clear the flag, so the loop re-arms and keeps waiting
            // until the deadline.
            log.warn(
                "USMT precondition follow-up check failed unexpectedly (deviceMigrationGuid={}).",
                deviceMigrationGuid,
                e,
            )
        }
        // The loop continues only while the persisted flag exists. Any clearPendingWait() call,
        // from any path, ends it.
        if (!stopped && isRestorePending()) {
            scheduleFollowUpCheck()
        }
    }

    // Rechecks only the USMT installation condition.
    private fun checkInstallWait(): WaitConditionStatus =
        when {
            // The install wait is tested first, so a missing LoadState.exe is reported as a reason
            // to wait rather than falling through to the terminal branch.
            usmtEligibilityService.isAwaitingUsmtInstall() ->
                WaitConditionStatus(
                    isReady = false,
                    waitingReason = "LoadState.exe is not installed yet",
                )
            usmtEligibilityService.isUsmtEligible() ->
                WaitConditionStatus(isReady = true)
            else ->
                // No longer eligible; stop waiting.
                WaitConditionStatus(
                    isReady = false,
                    terminalFailureReason = "USMT is no longer eligible",
                )
        }

    // Rechecks archive access by looking for the USMT settings file in the archive.
    private fun checkArchiveConnectivityWait(): WaitConditionStatus {
        // An unavailable backup manager counts as waiting here, not terminal, so it is rechecked
        // until the deadline.
        if (!backupService.isReady) {
            return WaitConditionStatus(isReady = false, waitingReason = "backup manager is not available")
        }
        val sourceComputerGuid = backupService.self.guid
        return when (val detection = usmtArchiveDetectionService.findUsmtFile(sourceComputerGuid, deviceMigrationService.timestampMsFromStorage())) {
            is UsmtArchiveDetectionResult.Found ->
                WaitConditionStatus(isReady = true)
            // Only missing connectivity is retryable. The other non-found outcomes end the wait,
            // matching submitRestore.
            UsmtArchiveDetectionResult.NoConnectedDestinations ->
                WaitConditionStatus(isReady = false, waitingReason = "no connected destinations")
            UsmtArchiveDetectionResult.NoDestinationsConfigured ->
                WaitConditionStatus(
                    isReady = false,
                    terminalFailureReason = "source computer has no configured destinations",
                )
            UsmtArchiveDetectionResult.NoUsmtFileFound ->
                WaitConditionStatus(
                    isReady = false,
                    terminalFailureReason = "no USMT settings file exists in reachable destinations",
                )
            UsmtArchiveDetectionResult.MissingDataKey ->
                WaitConditionStatus(
                    isReady = false,
                    terminalFailureReason = "missing archive data key",
                )
        }
    }

    // The wait deadline is the stored migration start time plus the configured wait duration.
    // Without a stored start time the deadline has already passed.
    private fun pendingWaitDeadline(): Long {
        val startTimestampMs = deviceMigrationService.timestampMsFromStorage()
            ?: return timeService.now.time - 1L
        val waitHours = settingsManager.getGeneralSetting(USMT_INSTALL_WAIT_DURATION_IN_HOURS) ?: DEFAULT_INSTALL_WAIT_HOURS
        // Example: a start time of 1,000,000 ms with the 24-hour default gives 1,000,000 +
        // 86,400,000 = 87,400,000 ms.
        return startTimestampMs + Duration.ofHours(waitHours).toMillis()
    }

    // Clears the persisted pending flag.
    private fun clearPendingWait() {
        authorizedStorageService.removeProperty(USMT_RESTORE_PENDING_KEY)
    }

    private fun markRestorePending() {
        authorizedStorageService.setPropertyBoolean(USMT_RESTORE_PENDING_KEY, true)
    }

    // Implements UsmtRestorePendingCheck from the persisted pending flag.
    override fun isRestorePending(): Boolean =
        authorizedStorageService.getPropertyBoolean(USMT_RESTORE_PENDING_KEY).orElse(false) ?: false

    // --- restore lifecycle ---

    @Subscribe
    fun onRestoreStarted(event: RestoreStartedServiceEvent) {
        val restore = event.restoreJob
        // Ignore all but USMT restore.
        if (restore.clientRestoreSubType != ClientRestoreSubType.USMT_PROFILE) {
            return
        }
        // Record our restore on the authority once it has started.
        val expectedRestoreId = pendingRestoreId
        // Only the restore this service submitted is recorded. Other USMT restores with different
        // ids are ignored.
        if (expectedRestoreId != null && restore.restoreId == expectedRestoreId) {
            deviceMigrationService.recordRestoreOnAuthorityAsync(restore.restoreId)
        }
    }

    @Subscribe
    fun onRestoreStopped(event: RestoreStoppedServiceEvent) {
        val restore = event.restoreJob
        if (restore.clientRestoreSubType != ClientRestoreSubType.USMT_PROFILE) {
            return
        }
        val matchedRestoreId = pendingRestoreId
        if (matchedRestoreId == null || restore.restoreId != matchedRestoreId) {
            return
        }
        // Stopped before it started: keep tracking it and wait for it to be dispatched again.
        if (!event.isRestoreStarted) {
            log.info(
                "USMT .mig restore stopped before it started; awaiting its re-dispatch (restoreId={}, deviceMigrationGuid={}).",
                restore.restoreId,
                pendingDeviceMigrationGuid,
            )
            return
        }
        // This restore is terminal; stop tracking it.
        val pending = pendingDeviceMigrationGuid

        // The ids are cleared before any import is queued, so a repeated stop event for the same
        // restore cannot start a second import.
        this.pendingRestoreId = null
        this.pendingDeviceMigrationGuid = null
        // A clean restore needs all three: completed, zero problems and zero failed checksums. Any
        // other outcome ends the attempt without retrying.
        if (!restore.isCompleted || restore.problemCount > 0 || restore.failedChecksumCount > 0) {
            log.warn(
                "Unable to import USMT settings, the .mig restore did not complete cleanly (restoreId={}, completed={}, problems={}, failedChecksums={}, deviceMigrationGuid={}).",
                restore.restoreId,
                restore.isCompleted,
                restore.problemCount,
                restore.failedChecksumCount,
                pending,
            )
            // A failed restore ends this attempt, so don't leave the device pending.
            clearPendingWait()
            return
        }
        // Queue the real USMT work off the bus thread so we don't block other services.
        log.info(
            "USMT .mig restore completed, scheduling profile matching + LoadState import (restoreId={}, deviceMigrationGuid={}).",
            restore.restoreId,
            pending,
        )
        // The migration guid is captured before the fields are cleared and may be null. It is used
        // only in log messages.
        importExecutor.execute { runImport(pending) }
    }

    private fun runImport(deviceMigrationGuid: String?) {
        try {
            // The restored tree is flattened first. The profile names below are read from the
            // flattened directory.
            usmtFileManipulationTools.flattenRestorePathDirectory()

            val backedUpProfiles = usmtFileManipulationTools.userProfileNames
            if (backedUpProfiles.isEmpty()) {
                log.info(
                    "Skipping USMT import, no Windows user profiles were found in the .mig file (deviceMigrationGuid={}).",
                    deviceMigrationGuid,
                )
                return
            }
            // An unresolved username becomes null and is handled by the blank check that follows.
            val currentUser: String? = winUserInformationUtility.username.orElse(null)
            if (currentUser.isNullOrBlank()) {
                log.warn(
                    "Unable to import USMT settings, could not determine the current Windows user (deviceMigrationGuid={}).",
                    deviceMigrationGuid,
                )
                return
            }
            log.info(
                "Matching backed-up profiles to the current user (profileCount={}, profiles={}, currentUser={}, deviceMigrationGuid={}).",
                backedUpProfiles.size,
                backedUpProfiles,
                currentUser,
                deviceMigrationGuid,
            )
            // Import only the backed-up profile that matches the current user.
            val matchedProfile = usmtProfileMatcher.selectMatchingProfile(backedUpProfiles, currentUser)
            if (matchedProfile == null) {
                log.info(
                    "Skipping USMT import, no backed-up profile matches the current user (currentUser={}, deviceMigrationGuid={}).",
                    currentUser,
                    deviceMigrationGuid,
                )
                return
            }
            log.info(
                "Starting USMT LoadState import, matched a backed-up profile to the current user (matchedProfile={}, currentUser={}, deviceMigrationGuid={}).",
                matchedProfile,
                currentUser,
                deviceMigrationGuid,
            )
            // Example: the matcher's argument string followed by " /v:5".
            val userProfileLoadStateArgs = migrationUtilService.createUserNameLoadStateArgsString(matchedProfile, currentUser) +
                " $DEFAULT_LOADSTATE_VERBOSITY_ARG"
            runLoadState(userProfileLoadStateArgs, deviceMigrationGuid)
        } catch (e: Exception) {
            log.warn(
                "Unable to complete USMT import, unexpected error (deviceMigrationGuid={}).",
                deviceMigrationGuid,
                e,
            )
        } finally {
            // Import is the terminal step of the automated restore.
            clearPendingWait()
        }
    }

    private fun runLoadState(
        userProfileLoadStateArgs: String,
        deviceMigrationGuid: String?,
    ) {
        val usmt: USMT =
            usmtFactory.newUsmt(
                icpNative,
                windowsFileMetadata,
                null,
                MigrationService.Properties.USMT_PATH.value.toString(),
                USMT.JobType.Import,
                usmtArgumentsBuilder,
                userProfileLoadStateArgs,
            )
        val result = usmt.runJob()
        // A LoadState failure is logged only. The finally block in runImport still clears the
        // flag, so it is not retried.
        if (result.isSuccess) {
            log.info(
                "Completed automated USMT import successfully (exitCode={}, deviceMigrationGuid={}).",
                result.code,
                deviceMigrationGuid,
            )
        } else {
            log.warn(
                "Unable to complete automated USMT import, LoadState reported a failure (exitCode={}, args={}, deviceMigrationGuid={}).",
                result.code,
                result.args,
                deviceMigrationGuid,
            )
        }
    }

    private fun clearRestoreDirectory() {
        val restoreDir = fileUtilityService.newFile(migrationUtilService.getRestorePath())
        // The directory is removed recursively and recreated empty, so it always exists before the
        // restore writes into it.
        if (restoreDir.exists()) {
            fileUtilityService.deleteAll(restoreDir)
        }
        fileUtilityService.ensureDir(restoreDir)
    }

    @Suppress("MagicNumber")
    private fun buildRestoreJob(
        userId: Int,
        sourceComputerGuid: Long,
        usmtFile: UsmtFileInfo,
        dataKey: IArchiveKey?,
    ): RestoreJob {
        // We restore onto this (new) device.
        val me = serviceModel.socialNetworkModel.myComputer
        val newDeviceGuid = me.guid

        // The restore covers the USMT .mig file and the ScanState log beside it, which the import reads.
        val pathSet = PathSet()
        pathSet.addPath(usmtFile.restorePath)
        pathSet.addPath(migrationUtilService.getScanStateLogRestorePath(usmtFile.restorePath))

        val restoreJob = SystemRestoreJob(userId, sourceComputerGuid, usmtFile.destinationGuid)

        // If null, the job is queued and will run once BackupService supplies the key.
        if (dataKey != null) {
            restoreJob.dataKey = dataKey
        }
        // Files the archive records as deleted are included, so the .mig file is still found if it
        // was later removed on the source.
        restoreJob.isIncludeDeleted = true

        // The restore directory was just emptied, so overwriting only matters for files written
        // during this same restore.
        restoreJob.existingFileRestoreStrategy = ExistingFilesRestoreStrategy.OVERWRITE_ORIGINAL

        restoreJob.restoreType = RestoreType.CLIENT
        restoreJob.clientRestoreSubType = ClientRestoreSubType.USMT_PROFILE

        // Local when the archive lives on this device.
        val isDestinationConnected = usmtFile.destinationGuid == newDeviceGuid
        // This is true only when the archive destination is this device itself.
        restoreJob.isLocalRestore = isDestinationConnected

        restoreJob.addRestoreGroup(pathSet, 0L)

        restoreJob.acceptingGuid = newDeviceGuid

        restoreJob.filePermissionsRestoreStrategy = FilePermissionsRestoreStrategy.ORIGINAL

        restoreJob.numBytesToRestore = usmtFile.numBytesToRestore

        // Attach the plan of the backup set, if it can be resolved.
        usmtFile.backupSetId?.let { backupSetId ->
            planNetworkService.getPlanUidForBackupSetId(sourceComputerGuid, BackupSetId.of(backupSetId)).ifPresent { planUid ->
                restoreJob.planUid = planUid
            }
        }
        // This is the same path that clearRestoreDirectory() emptied, so the restore lands in a
        // fresh directory.
        restoreJob.restorePath = fileUtilityService.newFile(migrationUtilService.getRestorePath()).absolutePath
        return restoreJob
    }

    companion object {
        private const val DEFAULT_INSTALL_WAIT_HOURS = 24L
        private const val FAST_RETRY_INTERVAL_MINUTES = 2L
        private const val FAST_RETRY_DURATION_MINUTES = 10L
        private const val STEADY_STATE_CHECK_INTERVAL_MINUTES = 10L

        // Hours to wait for USMT preconditions (install and archive access), counted from the
        // migration start. 0 or less disables the wait.
        val USMT_INSTALL_WAIT_DURATION_IN_HOURS = LongSetting("device_migration_usmt_installWaitDurationInHours", DEFAULT_INSTALL_WAIT_HOURS)

        // Persisted flag, set while a USMT restore is pending.
        private const val USMT_RESTORE_PENDING_KEY = "device_migration_usmt_restore_pending"

        private const val DEFAULT_LOADSTATE_VERBOSITY_ARG = "/v:5"

        /**
         * This is static so that Java callers can check the OS without an instance. It is true
         * only on Windows.
         */
        @JvmStatic
        fun isSupportedOs(): Boolean = SystemProperties.isOs(Os.Windows)
    }
}
