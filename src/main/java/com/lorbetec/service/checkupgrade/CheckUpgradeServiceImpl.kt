/*
 * Asks the authority's checkUpgrade endpoint at intervals whether a newer agent build exists, and
 * hands any offered patch to the download manager. The scheduler calls runOneIteration every five
 * minutes after a thirty-minute delay. An iteration skips while a download is active or before
 * timeOfNextCheck; otherwise run sends the request. Each non-dry request sets timeOfNextCheck from
 * the response's frequency and records lastCheck, which status reports. A failed download can push
 * timeOfNextCheck further out through the retry tracker.
 */
package com.lorbetec.service.checkupgrade

import com.ixlatra.common.CPVersionService
import com.ixlatra.service.model.IServiceModel
import com.ixlatra.service.upgrade.DownloadManager
import com.ixlatra.service.upgrade.UpgradeStateRepository
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.OsInfoUtil
import com.renrilin.service.AuthScope
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.setting.IntSetting
import com.renrilin.time.ITimeService
import com.renrilin.utils.InstallType
import com.renrilin.utils.SystemPropertiesService
import com.lorbetec.service.rest.AuthorityRestRequesterProvider
import com.google.common.util.concurrent.AbstractScheduledService
import jakarta.inject.Inject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.locks.ReentrantLock
import kotlin.io.encoding.Base64
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

@AuthScope
class CheckUpgradeServiceImpl @Inject constructor(
    private val versionService: CPVersionService,
    private val osInfo: OsInfoUtil,
    private val authorityRestRequesterProvider: AuthorityRestRequesterProvider,
    private val systemPropertiesService: SystemPropertiesService,
    private val upgradeStateRepository: UpgradeStateRepository,
    private val downloadManager: DownloadManager,
    private val model: IServiceModel,
    private val timeService: ITimeService,
    private val settingsManager: ISettingsManager
) : AbstractScheduledService(), CheckUpgradeService {

    /**
     * Only run takes this lock. A direct call to run and a scheduled iteration therefore never
     * send two checks at once; the one that loses logs and returns.
     */
    private val lock = ReentrantLock()
    /**
     * Keeps retry state across iterations and is reset after a successful download.
     */
    private val retryTracker = UpgradeDownloadRetryTracker()

    /**
     * Starts at construction time, so the first scheduled tick after the 30-minute initial delay
     * checks at once.
     */
    private var timeOfNextCheck = timeService.getNow().toInstant()
    private var lastCheck: CheckUpgradeService.LastCheck? = null
    /**
     * Set only when run gets through the request without throwing; dry runs never touch it. While
     * it is null, status shows "never".
     */
    private var lastCheckDateTime: Instant? = null
    /**
     * True from the moment a patch download is requested until an iteration sees the download
     * manager stopped. No checks are made while it is true.
     */
    private var isDownloading = false

    companion object {
        val log = LoggerFactory.getLogger(CheckUpgradeService::class.java, "UPGRADE:: ")
        val logDateTimeFormatter = DateTimeFormatter.ofPattern("MM.dd.yy HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
        /**
         * Read in handleDownloadResult and passed to the retry tracker as a number of minutes.
         */
        val UPGRADE_RETRY_INTERVAL_IN_MINUTES = IntSetting("device_upgrade_retry_interval_in_minutes", 60)
        const val PATH = "/api/v3/agent/checkUpgrade"

        val initialDelay = 30.toDuration(DurationUnit.MINUTES)
        val frequency = 5.toDuration(DurationUnit.MINUTES)
    }

    /**
     * When a download has stopped, this tick handles the result and clears the flag, but the next
     * check waits for a later tick and for timeOfNextCheck. Example: a frequency of 60 returned at
     * 10:00 leads to a check on the first five-minute tick at or after 11:00.
     */
    public override fun runOneIteration() {
        if (isDownloading) {
            if (downloadManager.isStopped()) {
                isDownloading = false
                handleDownloadResult()
            }
            log.debug("SKIP - Download is or was recently in progress")
        } else if (waitToCheck()) {
            log.debug("SKIP - Not yet time, waiting until {}", logDateTimeFormatter.format(timeOfNextCheck))
        } else {
            run()
        }
    }

    override fun run() {
        if (!lock.tryLock()) {
            log.info("SKIP - Already checking for an upgrade")
            return
        }

        try {
            val response = executeRestRequest()

            if (response.isUpgrade) {
                isDownloading = true
                log.info(
                    "Authority HAS an upgrade available; currentVersion={}, newVersion={}, frequencyInMinutes={}",
                    versionService.getVersionNumber(),
                    response.version,
                    response.frequencyInMinutes,
                )
                // The !! calls throw if the authority reports an upgrade without a version or
                // digest. The digest arrives as Base64 text and is decoded to raw bytes. A missing
                // disk-space requirement falls back to 1000 MB.
                downloadManager.downloadPatch(
                    id = response.version!!.id,
                    downloadUrl = response.url,
                    digestBytes = Base64.decode(response.digest!!),
                    domain = model.getSocialNetworkModel().getCPC().getFullAddress(),
                    requiredDiskSpaceInMB = response.requiredDiskSpaceInMB?.toInt() ?: 1000
                )
            } else if (response.error) {
                log.warn("Unable to check for upgrade, failed making request to authority; reason={}", response.reason)
            } else {
                log.info(
                    "Authority had NO upgrade available; currentVersion={}, upgradeState={}, frequencyInMinutes={}, reason={}",
                    versionService.getVersionNumber(),
                    response.state,
                    response.frequencyInMinutes,
                    response.reason
                )
            }

            // Reached after error responses too, because executeRestRequest turns request failures
            // into LocalError data instead of throwing.
            lastCheckDateTime = timeService.getNow().toInstant()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Sends the same request but leaves timeOfNextCheck and lastCheck untouched, so the schedule
     * does not move.
     */
    override fun dryRun(): AgentUpgradeResponseData {
        return executeRestRequest(dryRun = true)
    }

    override fun status(): CheckUpgradeService.Status {
        return CheckUpgradeService.Status(
            isWaitingToCheck = waitToCheck(),
            nextCheck = toDurationString(timeOfNextCheck),
            lastCheck = lastCheck?.copy(
                time = lastCheckDateTime?.let { toDurationString(it) } ?: "never"
            )
        )
    }

    /**
     * Failures of the network call come back as a response with state LocalError and error set,
     * not as an exception. buildRequestBody runs outside the try, so its exceptions still reach
     * the caller.
     */
    private fun executeRestRequest(dryRun: Boolean = false): AgentUpgradeResponseData {
        val requestBody = buildRequestBody()
        val response = try {
            log.debug("Attempting to check for upgrade...; url={}", PATH)
            val restResponse = authorityRestRequesterProvider.getAuthorityRestRequester()
                ?.put(PATH)
                ?.body(requestBody)
                ?.execute()

            // A null result means the requester provider returned null, which is reported as a
            // missing access token.
            if (restResponse == null) {
                AgentUpgradeResponseData(
                    state = "LocalError",
                    error = true,
                    reason = "Missing access token, try again later",
                )
            } else if (restResponse.status == 200) {
                restResponse.getBody(AgentUpgradeResponse::class.java).data
            } else {
                AgentUpgradeResponseData(
                    state = "LocalError",
                    error = true,
                    reason = "${restResponse.status}: ${restResponse.body}",
                )
            }
        } catch (e: Exception) {
            log.warn("Failed to check for upgrade", e)
            AgentUpgradeResponseData(
                state = "LocalError",
                error = true,
                reason = "Exception: ${e.message}",
            )
        }

        // Error responses also schedule the next check, using whatever frequencyInMinutes they
        // carry.
        if (!dryRun) {
            val now = timeService.getNow().toInstant()
            timeOfNextCheck = now.plus(response.frequencyInMinutes.toDuration(DurationUnit.MINUTES).toJavaDuration())
            lastCheck = CheckUpgradeService.LastCheck(
                time = now.toString(),
                request = requestBody,
                response = response,
            )
        }

        return response
    }

    /**
     * True while the current time is strictly before timeOfNextCheck; an equal time allows a
     * check.
     */
    private fun waitToCheck(): Boolean = timeService.getNow().toInstant().isBefore(timeOfNextCheck)

    /**
     * Called once for each finished download. On failure, the tracker receives the configured
     * retry interval. A non-null result moves the next check to now plus that interval; otherwise
     * timeOfNextCheck keeps the value set by the last request.
     */
    private fun handleDownloadResult() {
        val downloadSuccessful = downloadManager.getLastDownloadResult()
        if (downloadSuccessful) {
            log.info("Upgrade download successful. Retry counter reset.")
            retryTracker.reset()
        } else {
            val settingInMinutes = settingsManager.getGeneralSetting(UPGRADE_RETRY_INTERVAL_IN_MINUTES)
            retryTracker.nextRetryInterval(java.time.Duration.ofMinutes(settingInMinutes.toLong()))?.also {
                timeOfNextCheck = timeService.getNow().toInstant().plus(it)
            } ?: run {
                log.info("Next retry at {}", logDateTimeFormatter.format(timeOfNextCheck))
            }
        }
    }

    /**
     * Describes this agent to the authority: version, OS details, host properties and any failure
     * reason stored by the upgrade state repository. The install type is SYSTEM for a root install
     * and USER otherwise.
     */
    private fun buildRequestBody(): AgentUpgradeRequest {
        return AgentUpgradeRequest(
            version = AgentUpgradeVersion(
                longForm = versionService.getVersionNumber(),
                shortForm = versionService.getBuildNumber().toInt(),
                productId = versionService.getProductVersion(),
            ),
            os = AgentUpgradeOs(
                osName = osInfo.getOsName(),
                osVersion = osInfo.getOsVersion(),
                arch = osInfo.getOsArch(),
                distribution = osInfo.getOsDistribution(),
                distributionVersion = osInfo.getOsDistributionVersion(),
            ),
            properties = AgentUpgradeProperties(
                hostname = osInfo.getOsHostname(),
                timezone = osInfo.getTimeZone(),
                installType = if (systemPropertiesService.isRootInstall) InstallType.SYSTEM else InstallType.USER,
                lastUpgradeFailureReason = upgradeStateRepository.getFailure(),
            )
        )
    }

    /**
     * Guava runs the iterations one at a time, starting them at a fixed five-minute rate after the
     * thirty-minute initial delay.
     */
    override fun scheduler(): Scheduler {
        return Scheduler.newFixedRateSchedule(
            initialDelay.toJavaDuration(),
            frequency.toJavaDuration()
        )
    }
}
