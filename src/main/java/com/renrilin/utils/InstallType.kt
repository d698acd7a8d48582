package com.renrilin.utils

/**
 * Two install kinds, SYSTEM and USER, in that ordinal order.
 */
enum class InstallType {
    SYSTEM,
    USER;
}
