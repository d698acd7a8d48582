package com.renrilin.engine.v3.fileactivity

import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason
import com.renrilin.io.path.Path
import com.renrilin.io.path.PathV3

/** The version 3 engine's watch over the backup selection: which roots it watches and the scans it runs. */
interface IFileActivityService {
    /** Watches the selected roots that exist now and returns those that did not exist at the last refresh. */
    fun refreshWatchPathsForNewlyExistingRoots(): Set<Path>

    /** Asks for a scan of the paths outside the schedule. */
    fun schedulePathScan(paths: Set<PathV3>, recursive: Boolean, checkForDeletes: Boolean, reason: UnscheduledScanReason)
}
