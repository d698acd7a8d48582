package com.lorbetec.service.migration

/**
 * Errors reported for Device Migration Self-Service.
 */
enum class DeviceMigrationSelfServiceError {
    /** No migration is pending. */
    NOTHING_PENDING,

    /** The login failed. */
    LOGIN_FAILED
}
