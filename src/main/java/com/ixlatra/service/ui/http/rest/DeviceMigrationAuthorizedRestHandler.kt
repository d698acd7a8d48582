/*
 * Serves the authorized device migration REST endpoint and answers with Gson-encoded JSON. A GET
 * asks the DeviceMigrationAuthorizedClient for candidates and returns its status name, devices and
 * migration guid. A POST checks that sourceComputerGuid is numeric and asks the client to flag it.
 * Only when a non-blank migration guid comes back does it pass both to the trigger function;
 * otherwise it returns success=false with FLAG_FAILED. The client is fetched from
 * DependencyInjectionBridge on each call, not held in a field.
 */
package com.ixlatra.service.ui.http.rest

import com.ixlatra.service.CPService
import com.ixlatra.service.DependencyInjectionBridge
import com.ixlatra.service.peer.Authorizer
import com.ixlatra.service.ui.http.BadRequestException
import com.ixlatra.service.ui.http.HttpResponse
import com.ixlatra.service.ui.http.HttpTokenAuthorizer
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.lorbetec.service.migration.DeviceMigrationAuthorizedClient
import com.lorbetec.service.migration.DeviceMigrationCandidate
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import jakarta.servlet.http.HttpServletRequest

/**
 * REST endpoint for authorized device migration. Two methods:
 *
 * - [get] returns the authorized device migration candidate list.
 * - [post] flags the chosen device for authorized migration, then triggers the migration;
 *   reports whether it was kicked off.
 */
class DeviceMigrationAuthorizedRestHandler(
    app: CPService,
    httpAuthorizer: HttpTokenAuthorizer,
    private val triggerAuthorizedDeviceMigration: (Long, String) -> Unit =
        Authorizer::triggerAuthorizedDeviceMigrationAsync,
) : ARestHandler(app, httpAuthorizer) {
    private val gson: Gson = GsonBuilder().create()

    override fun get(
        id: String?,
        queryParams: QueryParams,
    ): HttpResponse {
        log.info("Fetching authorized device migration candidates.")
        val result = authorizedClient().listCandidateDevices()
        // The status enum is sent as its name string, while devices and the migration guid pass
        // through unchanged.
        val response = CandidatesResponse(result.status.name, result.devices, result.deviceMigrationGuid)
        log.info(
            "Returning {} authorized device migration candidate(s) to desktop; status={}.",
            response.devices.size,
            response.status,
        )
        return HttpResponse(gson.toJson(response))
    }

    override fun post(
        params: BodyParams,
        request: HttpServletRequest,
    ): HttpResponse {
        val sourceComputerGuid = params.getStringOptional(BODY_PARAM_SOURCE_COMPUTER_GUID)
        // An absent or blank value is rejected with a BadRequestException before any client call
        // is made.
        if (sourceComputerGuid.isNullOrBlank()) {
            throw BadRequestException("Missing $BODY_PARAM_SOURCE_COMPUTER_GUID.")
        }
        // A value such as "12a" passes the blank check but fails here, so the trigger only ever
        // receives a valid Long.
        val parsedGuid = sourceComputerGuid.toLongOrNull()
        if (parsedGuid == null) {
            log.warn("Non-numeric sourceComputerGuid={}, rejecting.", sourceComputerGuid)
            throw BadRequestException("Invalid $BODY_PARAM_SOURCE_COMPUTER_GUID.")
        }
        log.info("Flagging device for authorized migration; sourceComputerGuid={}", sourceComputerGuid)
        // The client gets the original string, and only the trigger receives the parsed number.
        val deviceMigrationGuid =
            authorizedClient().flagForAuthorizedMigration(sourceComputerGuid)
        // On a null or blank guid the trigger is skipped, and the caller still gets a normal
        // response that carries success=false.
        if (deviceMigrationGuid.isNullOrBlank()) {
            log.warn("Unable to flag device for authorized migration; sourceComputerGuid={}", sourceComputerGuid)
            return failureResponse(TriggerFailureReason.FLAG_FAILED)
        }
        // The reported success only means this function returned without throwing. The constructor
        // parameter lets another function replace the Authorizer default.
        triggerAuthorizedDeviceMigration(parsedGuid, deviceMigrationGuid)
        return HttpResponse(gson.toJson(TriggerResponse(success = true, reason = null)))
    }

    private fun failureResponse(reason: TriggerFailureReason): HttpResponse = HttpResponse(gson.toJson(TriggerResponse(success = false, reason = reason.name)))

    private fun authorizedClient(): DeviceMigrationAuthorizedClient = DependencyInjectionBridge.getDependency(DeviceMigrationAuthorizedClient::class.java)

    /**
     * The constant's name becomes the reason field of a failure response.
     */
    private enum class TriggerFailureReason {
        FLAG_FAILED,
    }

    private class CandidatesResponse(
        val status: String,
        val devices: List<DeviceMigrationCandidate>,
        val deviceMigrationGuid: String?,
    ) : ARestResponse()

    private class TriggerResponse(
        val success: Boolean,
        val reason: String?,
    ) : ARestResponse()

    companion object {
        private const val BODY_PARAM_SOURCE_COMPUTER_GUID = "sourceComputerGuid"
        private val log: Logger = LoggerFactory.getLogger(DeviceMigrationAuthorizedRestHandler::class.java, "MIG:: ")
        private const val serialVersionUID: Long = 4622349517890473201L
    }
}
