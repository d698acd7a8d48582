/*
 * Calls the authority REST service to list devices that can be migrated and to flag a source
 * device for authorized migration. Each call gets a requester from the provider when it runs. A
 * missing requester, a status outside 2xx, or any thrown exception counts as failure and is
 * logged. Listing maps the JSON envelope through DeviceMigrationCandidatesDto.toResult. Flagging
 * returns the issued migration GUID, or null when it fails. The class keeps no mutable state; the
 * logger and Gson parser are shared through the companion object.
 */
package com.lorbetec.service.migration

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.lorbetec.service.rest.AuthorityRestRequesterProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class DeviceMigrationAuthorizedClient @Inject constructor(
    private val authorityRestRequesterProvider: AuthorityRestRequesterProvider
) {

    /**
     * Every failure path returns FETCH_FAILED, so callers never receive null.
     */
    fun listCandidateDevices(): DeviceMigrationCandidatesResult {
        val path = "/api/v3/device/migration/candidates"
        return try {
            val requester = authorityRestRequesterProvider.getAuthorityRestRequester()
            if (requester == null) {
                log.warn("Unable to list device migration candidates, no authenticated requester available.")
                return DeviceMigrationCandidatesResult.FETCH_FAILED
            }

            val response = requester.get(path).execute()
            // Any status outside 200–299, such as 401 or 500, is logged with its body and treated
            // as failure.
            if (response.status !in 200..299) {
                log.warn(
                    "Unable to list device migration candidates, authority returned status={}; body={}",
                    response.status,
                    response.body
                )
                return DeviceMigrationCandidatesResult.FETCH_FAILED
            }

            // A null data field gives EMPTY, which is kept apart from FETCH_FAILED.
            val result = gson.fromJson(response.body, DeviceMigrationCandidatesEnvelope::class.java)
                .data
                ?.toResult()
                ?: DeviceMigrationCandidatesResult.EMPTY

            log.info("Listed device migration candidates: status={}, count={}.", result.status, result.devices.size)
            result
        } catch (e: Exception) {
            log.error("Unable to list device migration candidates, request failed; reason={}", e.message)
            DeviceMigrationCandidatesResult.FETCH_FAILED
        }
    }

    /**
     * Returns the deviceMigrationGuid issued by the authority, or null on every failure path.
     */
    fun flagForAuthorizedMigration(sourceComputerGuid: String): String? {
        return try {
            val path = "/api/v3/device/migration/$sourceComputerGuid/authorized-flag"
            val requester = authorityRestRequesterProvider.getAuthorityRestRequester()
            if (requester == null) {
                log.warn(
                    "Unable to flag device for authorized migration, no authenticated requester available; sourceComputerGuid={}",
                    sourceComputerGuid
                )
                return null
            }

            val response = requester.post(path).execute()
            if (response.status !in 200..299) {
                log.warn(
                    "Unable to flag device for authorized migration, authority returned status={}; sourceComputerGuid={}, body={}",
                    response.status,
                    sourceComputerGuid,
                    response.body
                )
                return null
            }

            // `data` may be a bare string or an object holding `deviceMigrationGuid`.
            val envelope = gson.fromJson(response.body, JsonObject::class.java)
            val data = envelope?.get("data")
            // Both {"data":"abc"} and {"data":{"deviceMigrationGuid":"abc"}} yield abc. An array
            // or any other shape yields null.
            val guid = when {
                data == null || data.isJsonNull -> null
                data.isJsonPrimitive -> data.asString
                data.isJsonObject -> data.asJsonObject.get("deviceMigrationGuid")?.asString
                else -> null
            }

            // A whitespace-only GUID counts the same as a missing one and is reported as failure.
            if (guid.isNullOrBlank()) {
                log.warn(
                    "Unable to flag device for authorized migration, response had no deviceMigrationGuid; sourceComputerGuid={}, body={}",
                    sourceComputerGuid,
                    response.body
                )
                return null
            }

            log.info("Flagged authorized device migration: sourceComputerGuid={}, deviceMigrationGuid={}", sourceComputerGuid, guid)
            guid
        } catch (e: Exception) {
            log.error("Unable to flag device for authorized migration, request failed; sourceComputerGuid={}, reason={}", sourceComputerGuid, e.message)
            null
        }
    }

    /**
     * Shared by all calls; Gson is used here only to read response bodies.
     */
    companion object {
        private val log: Logger = LoggerFactory.getLogger(DeviceMigrationAuthorizedClient::class.java, "MIG:: ")
        private val gson = Gson()
    }
}
