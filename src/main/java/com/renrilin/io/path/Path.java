/*
 * Keeps one path in normalised form together with its folder, selection and case flags, and
 * answers containment and equality between paths. toSafePath normalises every incoming string,
 * getComparePath adds the folder slash that contains uses for its prefix test and toString shows,
 * and getParent builds folder paths upward. Only the case flag can change after construction.
 */
package com.renrilin.io.path;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import java.util.Locale;

/**
 * A file or folder as the backup knows it: its safe path (forward slashes, no trailing slash except for a
 * root such as "/" or "C:/"), whether it is a folder, whether it is selected for backup or restore, and
 * whether its name is compared with case.
 */
public class Path implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String safePath;
    private final boolean directory;
    private final boolean selected;
    /**
     * Not final: setCaseSensitivity can change it after construction, and equals and contains read
     * it on each call.
     */
    private boolean caseSensitive;

    /**
     * @param path the path in any separator form; a trailing slash is dropped
     * @param directory whether the path is a folder
     * @param selected whether the path is included (true) or left out (false)
     * @param caseSensitive whether names are compared with case
     */
    public Path(String path, boolean directory, boolean selected, boolean caseSensitive) {
        this.safePath = toSafePath(path);
        this.directory = directory;
        this.selected = selected;
        this.caseSensitive = caseSensitive;
    }

    /**
     * The safe form of a path: forward slashes and no trailing slash, except for a root.
     */
    public static String toSafePath(String path) {
        String p = path.replace('\\', '/');
        // Strips slashes one at a time until a root or a single character is left: C:\Users\
        // becomes C:/Users, C:\ stays C:/, and /// ends as /.
        while (p.length() > 1 && p.endsWith("/") && !isRoot(p)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static boolean isRoot(String safePath) {
        // A drive root is one ASCII letter, a colon and a slash; C: without the slash is not a
        // root.
        return safePath.equals("/") || safePath.matches("[A-Za-z]:/");
    }

    /**
     * Whether names on this computer's file system are compared with case: only Linux does by default.
     */
    public static boolean isCaseSensitiveByDefault() {
        return SystemProperties.getOs() == Os.Linux;
    }

    public String getSafePath() {
        return safePath;
    }

    /**
     * The path in the form that paths inside it start with: a folder ends with a slash, so "/a/src/" is the
     * compare path of /a/src and /a/src2 does not start with it.
     */
    public String getComparePath() {
        return directory && !safePath.endsWith("/") ? safePath + "/" : safePath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitivity(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * The folder holding this path, or null for a root or a single name.
     */
    public Path getParent() {
        if (isRoot(safePath)) {
            return null;
        }
        int slash = safePath.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        // For example, /a/b gives /a, /a gives /, and C:/a gives C:, which becomes C:/. The parent
        // is always a selected folder with this path's case flag.
        String parent = slash == 0 ? "/" : safePath.substring(0, slash);
        if (parent.matches("[A-Za-z]:")) {
            parent += "/";
        }
        return new Path(parent, true, true, caseSensitive);
    }

    /**
     * True when the other path is this path or lies inside this folder. Names are compared without case
     * when either path is case-insensitive.
     */
    public boolean contains(Path other) {
        // A case-insensitive path on either side makes the whole test ignore case.
        boolean withCase = caseSensitive && other.caseSensitive;
        String mine = key(safePath, withCase);
        String theirs = key(other.safePath, withCase);
        // A file entry contains only an equal path. For a root, getComparePath is already / or
        // C:/, so every path below that root matches.
        return mine.equals(theirs) || directory && theirs.startsWith(key(getComparePath(), withCase));
    }

    private static String key(String path, boolean withCase) {
        return withCase ? path : path.toLowerCase(Locale.ROOT);
    }

    /**
     * Two paths are equal when they name the same file, with case or without it as this path compares
     * names; selection and folder flag are not part of it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Path other)) {
            return false;
        }
        boolean withCase = caseSensitive && other.caseSensitive;
        return key(safePath, withCase).equals(key(other.safePath, withCase));
    }

    @Override
    public int hashCode() {
        // Always lower-cased, so paths that equals treats as the same, with or without case, share
        // a hash, and changing the case flag does not change the hash.
        return safePath.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        // PathSet.matches compares sets by this text, so it carries both the selection sign and
        // the folder slash.
        return (selected ? "+" : "-") + getComparePath();
    }
}
