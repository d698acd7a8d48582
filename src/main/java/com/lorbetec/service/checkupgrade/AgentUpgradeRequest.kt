package com.lorbetec.service.checkupgrade

/**
 * The body of an upgrade check: what this agent is and where it runs.
 */
data class AgentUpgradeRequest(
    val version: AgentUpgradeVersion,
    val os: AgentUpgradeOs,
    val properties: AgentUpgradeProperties,
)
