package com.lorbetec.service.migration

/**
 * Self-service migration flag request for the candidate GUID and its target.
 */
data class SelfServiceFlagRequest(
    val targetComputerGuid: String,
    val candidateComputerGuid: String,
    val userToken: String,
)
