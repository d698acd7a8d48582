package com.lorbetec.service.checkupgrade

/**
 * The operating system as an upgrade check reports it; distribution fields are empty off Linux.
 */
data class AgentUpgradeOs(
    val osName: String?,
    val osVersion: String?,
    val arch: String?,
    val distribution: String?,
    val distributionVersion: String?,
)
