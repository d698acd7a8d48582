/*
 * Pins the selection rules of selectMatchingProfile. An empty list or a blank user gives null, and
 * a lone profile is taken as it is. Otherwise the part after any backslash is compared, trimmed
 * and case-insensitive; when several profiles match that, the full name decides.
 */
package com.lorbetec.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;

class UsmtProfileMatcherTest {
    private final UsmtProfileMatcher matcher = new UsmtProfileMatcher();

    @Test
    void noProfilesOrBlankUserGivesNoMatch() {
        assertNull(matcher.selectMatchingProfile(List.of(), "alice"));
        assertNull(matcher.selectMatchingProfile(List.of("alice", "bob"), "  "));
    }

    @Test
    void loneProfileIsTakenWithoutComparing() {
        assertEquals("bob", matcher.selectMatchingProfile(List.of("bob"), "alice"));
    }

    @Test
    void uniqueShortNameMatchIgnoresDomainAndCase() {
        // " CORP\\Alice " is trimmed, drops its domain and compares as alice, matching only one
        // profile.
        assertEquals("alice", matcher.selectMatchingProfile(List.of("alice", "bob"), " CORP\\Alice "));
        assertNull(matcher.selectMatchingProfile(List.of("carol", "bob"), "alice"));
    }

    @Test
    void severalShortMatchesFallBackToTheFullName() {
        List<String> profiles = List.of("OTHER\\alice", "CORP\\alice");
        // Both short names are alice, so the full names decide case-insensitively: corp\ALICE
        // picks CORP\alice, and HOME\alice matches neither.
        assertEquals("CORP\\alice", matcher.selectMatchingProfile(profiles, "corp\\ALICE"));
        assertNull(matcher.selectMatchingProfile(profiles, "HOME\\alice"));
    }
}
