/*
 * Possible outcomes of an authorized device migration attempt.
 */
package com.lorbetec.service.migration

enum class AuthorizedDeviceMigrationResult {
    SUCCESS,
    DEAUTHORIZE_FAILED,
    CPC_UNAVAILABLE,
    LOGIN_FAILED,
    UNEXPECTED_FAILURE,
    GUID_MISMATCH
}
