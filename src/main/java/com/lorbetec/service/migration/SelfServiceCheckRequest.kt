package com.lorbetec.service.migration

/**
 * Self-service migration check-in request for the candidate GUID.
 */
data class SelfServiceCheckRequest(
    val candidateComputerGuid: String,
    val userToken: String,
)
