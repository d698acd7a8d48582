package com.lorbetec.service.checkupgrade

/**
 * The upgrade the authority offers; [id] names the patch.
 */
data class AgentUpgradeOfferedVersion(
    val id: String = "",
)
