/*
 * A self-service check ends in a response, a connection failure, or a failed request that carries
 * its status.
 */
package com.lorbetec.service.migration

sealed class SelfServiceCheckOutcome {
    data class Success(val response: DeviceMigrationSelfServiceCheckResponse) : SelfServiceCheckOutcome()
    object ConnectionFailure : SelfServiceCheckOutcome()
    data class RequestFailed(val status: Int) : SelfServiceCheckOutcome()
}
