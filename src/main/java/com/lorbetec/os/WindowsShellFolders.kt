/*
 * Both getters read the environment on every access and fall back to a fixed path when the
 * variable is unset.
 */
package com.lorbetec.os

import jakarta.inject.Inject

/**
 * The Windows known folders the agent keeps its data in, read from the environment Windows sets for them.
 */
class WindowsShellFolders @Inject constructor() {
    val programData: String get() = System.getenv("ProgramData") ?: "C:\\ProgramData"

    val localAppData: String
        get() = System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local")
}
