package com.lorbetec.service.migration

/**
 * Shape of the authority response for `POST /api/v3/device/migration/self-service-check`.
 */
data class DeviceMigrationSelfServiceCheckResponse(
    val status: SelfServiceCheckStatus?,
    val reason: SelfServiceProceedReason? = null,
    val devices: List<SelfServiceDeviceDto>? = null
)
