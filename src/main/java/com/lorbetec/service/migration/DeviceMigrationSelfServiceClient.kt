package com.lorbetec.service.migration

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.rest.RestRequestService
import com.google.gson.Gson

import jakarta.inject.Inject
import jakarta.inject.Singleton

import java.net.HttpURLConnection

/**
 * Calls the authority self-service endpoints that drive Device Migration Self-Service:
 *  - `POST /api/v3/device/migration/self-service-check` — eligibility check
 *  - `POST /api/v3/device/migration/self-service-flag`  — flag a device for migration
 *
 * Both endpoints are issued through the shared unauthenticated authority [RestRequestService]
 * requester. The acting user is identified by the user token sent in the request body.
 */
@Singleton
class DeviceMigrationSelfServiceClient @Inject constructor(private val restRequestService: RestRequestService) {

    /**
     * Checks whether self-service migration applies for [candidateComputerGuid].
     *
     * A response status of 300 or above is surfaced as [SelfServiceCheckOutcome.RequestFailed]
     * carrying that code, as is a response without a status. Any exception, including a
     * deserialization/parse failure, is caught and reported as
     * [SelfServiceCheckOutcome.ConnectionFailure].
     *
     * @param userToken The user token sent in the request body.
     * @param candidateComputerGuid The computer guid of the missing device being evaluated.
     */
    fun checkSelfServiceMigration(userToken: String, candidateComputerGuid: Long): SelfServiceCheckOutcome {
        val suffix = "/api/v3/device/migration/self-service-check"
        try {
            val response =
                restRequestService.getUnauthenticatedAuthorityRestRequester().post(suffix)
                    .body(SelfServiceCheckRequest(candidateComputerGuid.toString(), userToken)).execute()
            // Any code below 300 is parsed here. The flag call instead requires 200..299.
            if (response.status < HttpURLConnection.HTTP_MULT_CHOICE) {
                val envelope =
                    gson.fromJson(
                        response.body,
                        DeviceMigrationSelfServiceCheckEnvelope::class.java)
                // An empty body makes Gson return null, so this access throws and ends in
                // ConnectionFailure rather than RequestFailed.
                val data = envelope.data
                // A missing envelope data or status counts as a failure even though the HTTP code
                // was a success.
                if (data?.status != null) {
                    // Summary log only: the status, the reason on PROCEED and the device count on
                    // SELECTION_REQUIRED.
                    when (data.status) {
                        SelfServiceCheckStatus.PROCEED ->
                            log.info(
                                "Self-service migration check: PROCEED, reason={}, " +
                                    "candidateComputerGuid={}",
                                data.reason,
                                candidateComputerGuid)
                        SelfServiceCheckStatus.SELECTION_REQUIRED ->
                            log.info(
                                "Self-service migration check: SELECTION_REQUIRED, " +
                                    "deviceCount={}, candidateComputerGuid={}",
                                data.devices?.size ?: 0,
                                candidateComputerGuid)
                    }
                    // The returned data may still have null reason or devices. Only status is
                    // known to be non-null here.
                    return SelfServiceCheckOutcome.Success(data)
                }
                log.warn(
                    "Unable to check self-service migration eligibility, response had no " +
                        "status; candidateComputerGuid={}, body={}",
                    candidateComputerGuid,
                    response.body)
                // This carries the HTTP code that passed the check above, e.g. 200, so
                // RequestFailed can hold a success code.
                return SelfServiceCheckOutcome.RequestFailed(response.status)
            }
            log.warn(
                "Unable to check self-service migration eligibility, authority returned " +
                    "status={}; candidateComputerGuid={}, body={}",
                response.status,
                candidateComputerGuid,
                response.body)
            return SelfServiceCheckOutcome.RequestFailed(response.status)
        } catch (e: Exception) {
            // Only Exception is caught, so Errors propagate. Only the message is logged, not the
            // stack trace.
            log.error(
                "Unable to check self-service migration eligibility, request failed; " +
                    "candidateComputerGuid={}, reason={}",
                candidateComputerGuid,
                e.message)
            return SelfServiceCheckOutcome.ConnectionFailure
        }
    }

    /**
     * Flags [targetComputerGuid] for Device Migration Self-Service, returning the
     * authority-assigned `deviceMigrationGuid` on success.
     *
     * On any failure (non-2xx, malformed response, missing/blank `deviceMigrationGuid`, or
     * connection error) the failure is logged and null is returned.
     *
     * @param userToken The user token sent in the request body.
     * @param targetComputerGuid The target (selected) device's `computerGuid`.
     * @param candidateComputerGuid The detected missing device's `computerGuid`.
     * @return The authority-assigned `deviceMigrationGuid`, or null on failure.
     */
    fun flagForSelfServiceMigration(
        userToken: String,
        targetComputerGuid: String,
        candidateComputerGuid: Long
    ): String? {
        // The try is an expression: every branch, including the catch, yields the guid or null.
        // Callers cannot tell which failure occurred.
        return try {
            val suffix = "/api/v3/device/migration/self-service-flag"
            val response =
                restRequestService.getUnauthenticatedAuthorityRestRequester().post(suffix)
                    .body(
                        SelfServiceFlagRequest(
                            targetComputerGuid = targetComputerGuid,
                            candidateComputerGuid = candidateComputerGuid.toString(),
                            userToken = userToken
                        ))
                    .execute()
            // Only 2xx is accepted here, unlike the check call's "below 300".
            if (response.status in HttpURLConnection.HTTP_OK..299) {
                val envelope =
                    gson.fromJson(
                        response.body,
                        CreatedDeviceMigrationEnvelope::class.java)
                // Only the first list element is read and any others are ignored. A null data, an
                // empty list or a null first entry all give null.
                val deviceMigrationGuid = envelope.data?.firstOrNull()?.deviceMigrationGuid
                // A whitespace-only guid such as "  " is rejected the same as a missing one.
                if (deviceMigrationGuid.isNullOrBlank()) {
                    log.warn(
                        "Unable to flag device for self-service migration, response had no " +
                            "deviceMigrationGuid; targetComputerGuid={}, body={}",
                        targetComputerGuid,
                        response.body)
                    null
                } else {
                    log.info(
                        "Flagged self-service migration: targetComputerGuid={}, " +
                            "deviceMigrationGuid={}",
                        targetComputerGuid,
                        deviceMigrationGuid)
                    deviceMigrationGuid
                }
            } else {
                log.warn(
                    "Unable to flag device for self-service migration, authority returned " +
                        "status={}; targetComputerGuid={}, body={}",
                    response.status,
                    targetComputerGuid,
                    response.body)
                null
            }
        } catch (e: Exception) {
            log.error(
                "Unable to flag device for self-service migration, request failed; " +
                    "targetComputerGuid={}, reason={}",
                targetComputerGuid,
                e.message)
            null
        }
    }

    companion object {
        private val log: Logger =
            LoggerFactory.getLogger(DeviceMigrationSelfServiceClient::class.java, "MIG:: ")

        /** Plain Gson used to parse both authority response envelopes. */
        private val gson = Gson()
    }

    /**
     * Response shape for the flag call: `{ "data": [{ "deviceMigrationGuid": "..." }] }`.
     */
    private data class CreatedDeviceMigrationDto(val deviceMigrationGuid: String?)

    /** Response envelope for the self-service check call. */
    private data class DeviceMigrationSelfServiceCheckEnvelope(val data: DeviceMigrationSelfServiceCheckResponse?)

    /**
     * The data list is nullable, so a body without "data" yields null and the blank check rejects
     * it rather than throwing.
     */
    private data class CreatedDeviceMigrationEnvelope(val data: List<CreatedDeviceMigrationDto>?)
}
