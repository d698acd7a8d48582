/*
 * Drives CrossOsPathMapper.map with a fixed source home C:/Users/old and destination home
 * /Users/new. A stub reports that only /Users/new/Movies exists, and another treats every drive
 * except D: as available. Each case then checks the kind and path of the result.
 */
package com.renrilin.backup.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renrilin.utils.Os;

import org.junit.jupiter.api.Test;

class CrossOsPathMapperTest {
    private final CrossOsPathMapper mapper = new CrossOsPathMapper();

    /**
     * The result is rendered as kind, space, path, so each case fits one string comparison.
     */
    private String map(String path, Os destOs, String alternate) {
        CrossOsPathMapper.MapResult r = mapper.map(path, destOs, "C:/Users/old", "/Users/new", alternate,
            dir -> dir.equals("/Users/new/Movies"), drive -> !drive.startsWith("D:"), true);
        return r.getKind() + " " + r.getPath();
    }

    @Test
    void movesTheHomeRedirectsForeignPathsAndLeavesOutMetadata() {
        assertEquals("USER_HOME /Users/new/Documents/a.txt", map("C:\\Users\\old\\Documents\\a.txt", Os.Macintosh, null));
        // The home prefix matches regardless of case, and Videos lands in Movies because the stub
        // reports that folder present.
        assertEquals("USER_HOME /Users/new/Movies/trip", map("C:/Users/OLD/Videos/trip", Os.Macintosh, null));
        // The :desktop prefix resolves against the destination home, and the drive letter becomes
        // a folder named C under it.
        assertEquals("ALTERNATE /Users/new/Desktop/restored-files/C/Data/x", map("C:/Data/x", Os.Macintosh, ":desktop/restored-files"));
        // With no alternate location, a foreign path that cannot be mapped keeps its original
        // text.
        assertEquals("PARKED C:/Data/x", map("C:/Data/x", Os.Macintosh, null));
        assertEquals("IN_PLACE E:/Data", map("E:/Data", Os.Windows, "/r"));
        // D: is reported unavailable, so it goes under the alternate root, while the available E:
        // above stays in place.
        assertEquals("ALTERNATE /r/D/Data", map("D:/Data", Os.Windows, "/r"));
        assertEquals("OS_METADATA C:/Users/old/Pictures/Thumbs.db", map("C:/Users/old/Pictures/Thumbs.db", Os.Macintosh, null));
        // With a null second argument the desktop-relative location resolves to null.
        assertNull(CrossOsPathMapper.resolveAlternateLocation(":desktop/restored-files", null));
    }
}
