/*
 * Reasons to proceed, of which only two count as migration being disabled.
 */
package com.lorbetec.service.migration

enum class SelfServiceProceedReason {
    PROACTIVE_MIGRATION_PENDING,
    GUID_ALREADY_EXISTS,
    DEVICE_MIGRATION_DISABLED,
    DEVICE_MIGRATION_FEATURE_DISABLED,
    SELF_SERVICE_DISABLED,
    NO_OTHER_DEVICES,
    ;

    /**
     * DEVICE_MIGRATION_FEATURE_DISABLED and the remaining constants give false here.
     */
    val isMigrationDisabled: Boolean
        get() = this == DEVICE_MIGRATION_DISABLED || this == SELF_SERVICE_DISABLED
}
