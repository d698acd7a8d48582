package com.lorbetec.service.migration

class UsmtProfileMatcher {
    /**
     * Picks the single Windows user profile that should receive USMT restore data.
     *
     * Returns null when there is no unambiguous match. Rules:
     *  - no profiles / blank username -> null
     *  - 1 profile  -> that profile
     *  - else: match case-insensitively against the short name (segment after the last backslash).
     *    Unique short-name match -> it. Multiple short-name matches -> the first full
     *    (case-insensitive) match, or null if none. No match -> null.
     */
    fun selectMatchingProfile(profiles: List<String>, currentUsername: String): String? {
        if (profiles.isEmpty() || currentUsername.isBlank()) return null
        // A lone profile is returned without comparing it to the username.
        if (profiles.size == 1) return profiles.single()

        // Trimmed before splitting, and lowercased for case-insensitive comparison. E.g. "
        // CORP\Alice " gives short "alice" and full "corp\alice".
        val currentShort = currentUsername.trim().shortUsername().lowercase()
        val currentFull = currentUsername.trim().lowercase()

        val shortMatches = profiles.filter { it.trim().shortUsername().lowercase() == currentShort }
        // E.g. "CORP\Alice" against ["OTHER\alice", "CORP\alice"] gives two short matches, and the
        // full name picks "CORP\alice". Against ["alice", "bob"] it gives the unique match
        // "alice".
        return when (shortMatches.size) {
            0 -> null
            1 -> shortMatches.single()
            // several short-name matches: fall back to the full name
            else -> shortMatches.firstOrNull { it.trim().lowercase() == currentFull }
        }
    }

    /** Short name = segment after the last backslash (DOMAIN\user -> user; user -> user). */
    private fun String.shortUsername(): String = substringAfterLast('\\')
}
