package com.lorbetec.service.migration

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings

/**
 * Candidates for migration.
 *
 * [status] reflects whether candidates were fetched normally or whether the fetch failed (see
 * [CandidatesStatus]).
 *
 * [devices] is the list of candidates for migration. Default is empty.
 *
 * [deviceMigrationGuid] is the authority's migration guid when one applies; default is null.
 */
@SuppressFBWarnings(
    value = ["SING_SINGLETON_HAS_NONPRIVATE_CONSTRUCTOR"],
    justification = "EMPTY is a canned default instance of a data class, not an enforced singleton -- the public constructor is intentional.")
data class DeviceMigrationCandidatesResult(
    val status: CandidatesStatus,
    val devices: List<DeviceMigrationCandidate> = emptyList(),
    val deviceMigrationGuid: String? = null
) {
    companion object {
        /**
         * EMPTY and FETCH_FAILED both carry no devices, so an empty list alone does not mean the
         * fetch worked; callers must check status to tell the two apart.
         */
        val EMPTY = DeviceMigrationCandidatesResult(status = CandidatesStatus.NORMAL)
        val FETCH_FAILED = DeviceMigrationCandidatesResult(status = CandidatesStatus.FETCH_FAILED)
    }
}
