/*
 * Declares the upgrade-check service as a Guava Service with its start and stop lifecycle, plus
 * three operations. run performs a real check and may start a download. dryRun sends the same
 * request but has no side effects. status returns a Status snapshot that holds the last exchange
 * as a LastCheck.
 */
package com.lorbetec.service.checkupgrade

import com.google.common.util.concurrent.Service
import com.renrilin.service.IAuthorizedService

/**
 * Asks the authority whether an upgrade is available for this agent, and downloads the patch when one is.
 */
interface CheckUpgradeService : IAuthorizedService, Service {

    /** Checks now, unless a check is running, and starts the download of an offered upgrade. */
    fun run()

    /** Sends the same request as [run], but downloads nothing and leaves the schedule alone. */
    fun dryRun(): AgentUpgradeResponseData

    fun status(): Status

    /**
     * @param nextCheck when the next check is due, relative to now
     * @param lastCheck the last request and response, or null before the first one
     */
    data class Status(
        val isWaitingToCheck: Boolean,
        val nextCheck: String,
        val lastCheck: LastCheck?,
    )

    data class LastCheck(
        val time: String,
        val request: AgentUpgradeRequest,
        val response: AgentUpgradeResponseData,
    )
}
