package com.renrilin.engine.v3.fileactivity.scan

/** Why a scan was asked for outside the scan schedule. */
enum class UnscheduledScanReason {
    /** Files appeared in a folder without the file watcher seeing them, e.g. a restore wrote them. */
    DIR_REQUIRES_SCAN,
}
