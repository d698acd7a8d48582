/*
 * The two statuses of a self-service check: proceed, or device selection required.
 */
package com.lorbetec.service.migration

enum class SelfServiceCheckStatus {
    PROCEED,
    SELECTION_REQUIRED,
}
