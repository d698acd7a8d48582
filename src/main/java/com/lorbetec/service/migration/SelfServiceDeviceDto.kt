/*
 * Describes one device offered for selection: the GUID and name are required, and every other
 * field is nullable and defaults to null.
 */
package com.lorbetec.service.migration

data class SelfServiceDeviceDto(
    val computerGuid: String,
    val name: String,
    val hostname: String? = null,
    val osName: String? = null,
    val osDistributionName: String? = null,
    val serialNumber: String? = null,
    val creationDate: String? = null,
    val lastActivityDate: String? = null,
    val archiveBytes: Long? = null,
)
