/*
 * Builds a real directory tree under a temporary folder and checks that
 * SourceCodeExclusionServiceImpl leaves out everything inside a folder that holds a .git or .svn
 * directory. The queries run in order against one instance because the service remembers working
 * copies it has found, so later answers may come from that memory rather than the disk.
 */
package com.renrilin.backup.exclusions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceCodeExclusionServiceImplTest {
    @TempDir
    Path tmp;

    /**
     * PathV3 takes the absolute path string plus a flag saying whether it names a directory.
     */
    private PathV3 path(String relative, boolean dir) {
        return new PathV3(tmp.resolve(relative).toString(), dir);
    }

    @Test
    void aWorkingCopyIsLeftOutButNotASiblingWithTheSamePrefix() throws Exception {
        Files.createDirectories(tmp.resolve("a/src/.git"));
        Files.createDirectories(tmp.resolve("a/src/main"));
        Files.createDirectories(tmp.resolve("a/src2"));
        Files.createDirectories(tmp.resolve("b/.svn"));
        SourceCodeExclusionServiceImpl exclusion = new SourceCodeExclusionServiceImpl(new FileUtilityService());

        assertTrue(exclusion.isExcluded(path("a/src/main/X.java", false)));
        // now answered from the remembered folder a/src, which must not take in a/src2
        assertTrue(exclusion.isExcluded(path("a/src/main", true)));
        // a/src2 shares the text prefix a/src, so the remembered folder must be matched on whole
        // path segments.
        assertFalse(exclusion.isExcluded(path("a/src2/Y.java", false)));
        // The parent of a working copy is not itself excluded.
        assertFalse(exclusion.isExcluded(path("a", true)));
        // Here the marker sits directly inside the queried directory rather than in an ancestor.
        assertTrue(exclusion.isExcluded(path("b", true)));
        assertTrue(exclusion.isExcluded(path("b/notes.txt", false)));
    }
}
