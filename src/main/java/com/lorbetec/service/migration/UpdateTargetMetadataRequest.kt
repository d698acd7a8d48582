/*
 * Holds one immutable set of target details: OS name, host, version, architecture and
 * distribution, user home path, serial number, install type, and product version and build; every
 * field may be null.
 */
package com.lorbetec.service.migration

import com.renrilin.utils.InstallType

data class UpdateTargetMetadataRequest(
    val osName: String?,
    val osHostname: String?,
    val osVersion: String?,
    val osArch: String?,
    val osDistributionName: String?,
    val osDistributionVersion: String?,
    val userHomePath: String?,
    val serialNumber: String?,
    val installType: InstallType?,
    val productVersion: String?,
    val productBuild: Long?
)
