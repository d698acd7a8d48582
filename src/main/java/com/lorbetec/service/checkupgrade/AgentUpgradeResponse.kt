package com.lorbetec.service.checkupgrade

/**
 * The JSON envelope of the authority's answer to an upgrade check.
 */
data class AgentUpgradeResponse(
    val data: AgentUpgradeResponseData = AgentUpgradeResponseData(),
)
