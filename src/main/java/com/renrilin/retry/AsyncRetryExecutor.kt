/*
 * Runs a Runnable on a scheduled executor without blocking the caller, and while it throws,
 * reschedules it with doubling delays until the next retry would overrun a time budget counted
 * from submission. At that point it runs a give-up callback; a success schedules nothing further.
 */
package com.renrilin.retry

import com.renrilin.logging.LoggerFactory
import com.google.inject.Singleton

import jakarta.inject.Inject

import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmOverloads

/**
 * Small async executor for operations which need retry behavior,
 * where they should not block the current thread.
 */
@Singleton
class AsyncRetryExecutor constructor(
    private val executor: ScheduledExecutorService,
) {
    /**
     * Default for injection: one daemon thread, so every task submitted through this instance runs
     * one at a time and the thread never keeps the JVM alive.
     */
    @Inject
    constructor() : this(
        executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "async-retry-executor").apply { isDaemon = true }
        },
    )

    /**
     * Submits `task` to the executor, which will retry it until it succeeds or `maxTotalDuration`
     * has elapsed.
     */
    @JvmOverloads
    fun submit(
        taskName: String,
        firstAttemptDelay: Duration,
        initialDelay: Duration,
        maxTotalDuration: Duration,
        task: Runnable,
        onGiveUp: Runnable = Runnable {}
    ) {
        // The budget clock starts at submission, so firstAttemptDelay also counts against
        // maxTotalDuration.
        val submittedAt = Instant.now()

        // delay is the wait before this attempt; nextDelayOnFailure is the wait before the
        // following attempt if this one throws.
        fun scheduleAttempt(
            delay: Duration,
            nextDelayOnFailure: Duration,
            attempt: Int
        ) {
            executor.schedule(
                {
                    try {
                        task.run()
                    } catch (e: Exception) {
                        val elapsedSinceSubmit = Duration.between(submittedAt, Instant.now())

                        // Gives up when the next retry would start past the budget, e.g. a 60s
                        // budget with a failure at 57s and a next delay of 6s gives 63s > 60s.
                        if (elapsedSinceSubmit + nextDelayOnFailure > maxTotalDuration) {
                            log.warnWithDebugStack(
                                "Giving up retrying task '{}' after {} attempt(s) over {}: {}",
                                e, taskName, attempt, elapsedSinceSubmit, e.message
                            )

                            onGiveUp.run()
                            return@schedule
                        }

                        log.warnWithDebugStack(
                            "Task '{}' failed on attempt {} (elapsed={}); retrying in {}: {}",
                            e, taskName, attempt, elapsedSinceSubmit, nextDelayOnFailure, e.message
                        )

                        // Exponential backoff; the cap prevents never retrying in a ridiculously low
                        // maxTotalDuration scenario.
                        val maxDelay = maxTotalDuration.dividedBy(MAX_DELAY_DIVISOR_OF_MAX_TOTAL_DURATION)
                        // Doubles the wait but caps it at a tenth of the budget: initialDelay 1s
                        // with a 60s budget gives waits of 1s, 2s, 4s, 6s, 6s. The initialDelay
                        // itself is not capped.
                        val nextDelayFromFailure = minOf(nextDelayOnFailure.multipliedBy(2), maxDelay)
                        scheduleAttempt(nextDelayOnFailure, nextDelayFromFailure, attempt + 1)
                    }
                },
                delay.toMillis(), TimeUnit.MILLISECONDS
            )
        }

        // firstAttemptDelay comes before attempt 1; initialDelay is the wait after its first
        // failure.
        scheduleAttempt(firstAttemptDelay, initialDelay, 1)
    }

    companion object {
        private val log = LoggerFactory.getLogger(AsyncRetryExecutor::class.java)
        private const val MAX_DELAY_DIVISOR_OF_MAX_TOTAL_DURATION = 10L
    }
}
