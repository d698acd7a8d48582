package com.lorbetec.service.checkupgrade

/**
 * The agent's version as an upgrade check reports it.
 *
 * @param longForm the product version as one number
 * @param shortForm the build number
 * @param productId the product version text
 */
data class AgentUpgradeVersion(
    val longForm: Long,
    val shortForm: Int,
    val productId: String,
)
