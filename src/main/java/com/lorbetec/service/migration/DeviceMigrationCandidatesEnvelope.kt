/*
 * Top-level JSON wrapper whose data field holds the candidates payload and may be null.
 */
package com.lorbetec.service.migration

data class DeviceMigrationCandidatesEnvelope(
    val data: DeviceMigrationCandidatesDto?
)
