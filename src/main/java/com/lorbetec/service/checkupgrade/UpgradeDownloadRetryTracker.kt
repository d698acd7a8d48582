/*
 * Keeps one failure counter that is consulted after each failed patch download. reset must follow
 * a success, or earlier failures still count.
 */
package com.lorbetec.service.checkupgrade

import java.time.Duration

/**
 * Counts failed patch downloads in a row. The first [MAX_RETRIES] failures are each retried after the retry
 * interval; after that the regular check schedule decides when to try again.
 */
class UpgradeDownloadRetryTracker {
    private var failures = 0

    companion object {
        const val MAX_RETRIES = 3
    }

    /** After a successful download. */
    fun reset() {
        failures = 0
    }

    /**
     * Records a failed download.
     *
     * @return the delay until the retry, or null when the retries are used up
     */
    fun nextRetryInterval(retryInterval: Duration): Duration? {
        // With MAX_RETRIES at 3, failures one to three return retryInterval; the fourth and later
        // return null until reset.
        failures++
        return if (failures <= MAX_RETRIES) retryInterval else null
    }
}
