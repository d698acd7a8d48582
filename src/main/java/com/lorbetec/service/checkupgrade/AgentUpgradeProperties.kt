/*
 * Host and install details an agent sends when asking whether an upgrade exists.
 */
package com.lorbetec.service.checkupgrade

import com.renrilin.utils.InstallType

data class AgentUpgradeProperties(
    val hostname: String,
    val timezone: String,
    val installType: InstallType,
    val lastUpgradeFailureReason: String?,
)
