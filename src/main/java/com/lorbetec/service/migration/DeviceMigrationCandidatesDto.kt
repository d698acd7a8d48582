/*
 * Parsed payload of the candidates response; toResult copies status and GUID and replaces a
 * missing device list with an empty one.
 */
package com.lorbetec.service.migration

data class DeviceMigrationCandidatesDto(
    val status: CandidatesStatus,
    val devices: List<DeviceMigrationCandidate>? = null,
    val deviceMigrationGuid: String? = null
) {
    fun toResult(): DeviceMigrationCandidatesResult = DeviceMigrationCandidatesResult(
        status = status,
        devices = devices ?: emptyList(),
        deviceMigrationGuid = deviceMigrationGuid
    )
}
