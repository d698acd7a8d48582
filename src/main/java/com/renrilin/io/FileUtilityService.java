/*
 * Wraps java.io.File and java.nio.file.Files calls in overridable instance methods, so code that
 * takes this service reaches the file system only through it and can be run against substitutes.
 * Each method is one call or a short sequence, and no state is kept between calls.
 */
package com.renrilin.io;

import com.renrilin.utils.Os;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** File-system operations behind an injectable seam, so callers can be tried on other files. */
public class FileUtilityService {

    public File newFile(String path) {
        return new File(path);
    }

    public File newFile(String parent, String child) {
        return new File(parent, child);
    }

    public File newFile(File parent, String child) {
        return new File(parent, child);
    }

    public boolean exists(Path path) {
        return Files.exists(path);
    }

    public boolean exists(File file) {
        return file.exists();
    }

    public boolean exists(String path) {
        return new File(path).exists();
    }

    /** True for an existing regular file or directory. */
    public boolean fileExists(File file) {
        return file.exists();
    }

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    /** True when the volume or root that holds the path is present, e.g. a drive letter on Windows. */
    public boolean isMounted(String path) {
        // A relative path has no root, so it counts as not mounted.
        Path root = Path.of(path).getRoot();
        return root != null && Files.exists(root);
    }

    public boolean mkdirs(File dir) {
        // True when the directory was created now or already existed; false when a non-directory
        // stands at the path or creation failed.
        return dir.mkdirs() || dir.isDirectory();
    }

    public void ensureDir(File dir) throws IOException {
        // Unlike mkdirs, failure is an IOException, and an existing directory is no error.
        Files.createDirectories(dir.toPath());
    }

    /** Deletes a file or a whole directory tree; a missing one is no error. */
    public void deleteAll(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            // In reverse path order /a/b/c comes before /a/b and /a, so children are deleted
            // before their folder; a failure stops the loop and leaves the rest in place.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /** True when a file can be created and removed in the directory. */
    public boolean writeAccessTest(Path dir) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try {
            // The temp file gets a fresh unique name, so no existing file is touched, and deleting
            // it leaves the directory as it was.
            Files.delete(Files.createTempFile(dir, ".writeTest", ".tmp"));
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    public long getUsableSpace(Path path) throws IOException {
        return Files.getFileStore(path).getUsableSpace();
    }

    /** The absolute path in the agent's safe form: forward slashes on every OS. */
    public String getSafePath(File file, Os os) {
        String path = file.getAbsolutePath();
        // On other systems the absolute path is returned unchanged.
        return os == Os.Windows ? path.replace('\\', '/') : path;
    }
}
