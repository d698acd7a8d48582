/*
 * Carries the result of one upgrade check, read from the authority's JSON or built locally.
 * Because every field has a default, AgentUpgradeResponseData() alone means no upgrade, no error,
 * a null state and a next check in 60 minutes.
 */
package com.lorbetec.service.checkupgrade

/**
 * The answer to an upgrade check, from the authority or built locally when the check failed (then [error] is set
 * and [state] is "LocalError"). Every field has a default, as the JSON may leave any out.
 *
 * @param frequencyInMinutes minutes until the next check; the default also applies to locally built errors
 * @param version the offered upgrade, when [isUpgrade]
 * @param url where the patch is downloaded from, when [isUpgrade]
 * @param digest the patch's SHA-256, Base64, when [isUpgrade]
 * @param requiredDiskSpaceInMB the free space the upgrade needs
 */
data class AgentUpgradeResponseData(
    val isUpgrade: Boolean = false,
    val error: Boolean = false,
    val state: String? = null,
    val reason: String? = null,
    val frequencyInMinutes: Int = DEFAULT_FREQUENCY_IN_MINUTES,
    val version: AgentUpgradeOfferedVersion? = null,
    val url: String? = null,
    val digest: String? = null,
    val requiredDiskSpaceInMB: Long? = null,
) {
    /**
     * A JSON answer without frequencyInMinutes also gets this value, so such an answer waits an
     * hour too.
     */
    companion object {
        /** An hour, so a failed check is not repeated at every five-minute tick. */
        const val DEFAULT_FREQUENCY_IN_MINUTES = 60
    }
}
