/*
 * Keeps an ordered list of include and exclude entries with the OS they belong to, and decides
 * from it whether a path is selected. Entries arrive through addPath, which replaces an equal
 * entry in place, or through readXml, which appends what the XML holds. writeXml writes folders
 * with a trailing slash, so reading the XML again restores the folder flag. Every method that
 * touches the list locks the set, and the lists it hands out are copies.
 */
package com.renrilin.io.path;

import com.renrilin.utils.Os;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The paths a backup set selects (included) and leaves out (excluded) below them, for one OS. A path is
 * selected by the nearest entry that holds it. In XML, folders end with a slash:
 * &lt;pathSet os="Linux"&gt;&lt;path include="/home/me/"/&gt;&lt;path exclude="/home/me/tmp/"/&gt;&lt;/pathSet&gt;.
 */
public class PathSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String PATH = "path";
    private static final String INCLUDE = "include";
    private static final String EXCLUDE = "exclude";
    private static final String OS = "os";

    /**
     * Order decides ties in isSelected, where the first of two equally long entries wins, and sets
     * the output order of getAllPaths and writeXml.
     */
    private final List<Path> entries = new ArrayList<>();
    private Os os;

    public synchronized void setOs(Os os) {
        this.os = os;
    }

    public synchronized Os getOs() {
        return os;
    }

    /**
     * Adds the path, or replaces the entry for the same path.
     */
    public synchronized void addPath(Path path) {
        // indexOf uses Path.equals, so an entry that differs only in case replaces the old one
        // unless both are case-sensitive; the new entry's flags win.
        int i = entries.indexOf(path);
        if (i >= 0) {
            entries.set(i, path);
        } else {
            entries.add(path);
        }
    }

    public synchronized void addPaths(Collection<? extends Path> paths) {
        paths.forEach(this::addPath);
    }

    /**
     * Every entry, included and excluded, in the order they were added.
     */
    public synchronized List<Path> getAllPaths() {
        return new ArrayList<>(entries);
    }

    public synchronized List<Path> getAllSelectedPaths() {
        return entries.stream().filter(Path::isSelected).collect(Collectors.toList());
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * True when the nearest entry that holds the path (the path itself or the deepest folder above it)
     * includes it.
     */
    public synchronized boolean isSelected(Path path) {
        Path nearest = null;
        for (Path entry : entries) {
            // The longest containing entry wins: with +/home/me and -/home/me/tmp, /home/me/tmp/a
            // is excluded and /home/me/doc is included. A path that no entry holds is not
            // selected.
            if (entry.contains(path) && (nearest == null || entry.getSafePath().length() > nearest.getSafePath().length())) {
                nearest = entry;
            }
        }
        return nearest != null && nearest.isSelected();
    }

    /**
     * True when both sets hold the same paths with the same selection, in any order.
     */
    public boolean matches(PathSet other) {
        // Compares the +/- texts as sets, so order and duplicates do not matter and names are
        // compared with case; the other set is read under its own lock.
        return other != null && selectionOf(this).equals(selectionOf(other));
    }

    private static Set<String> selectionOf(PathSet set) {
        Set<String> selection = new HashSet<>();
        for (Path p : set.getAllPaths()) {
            selection.add(p.toString());
        }
        return selection;
    }

    /**
     * Changes every path with the given function.
     *
     * @return true when any path changed
     */
    public synchronized boolean replacePaths(UnaryOperator<String> change) {
        boolean changed = false;
        for (int i = 0; i < entries.size(); i++) {
            Path e = entries.get(i);
            String path = change.apply(e.getSafePath());
            if (!path.equals(e.getSafePath())) {
                // The new entry keeps the old entry's folder flag, selection, plan and case flag;
                // an unchanged string leaves the entry as it was.
                entries.set(i, new PathV3(e, path, e.isCaseSensitive()));
                changed = true;
            }
        }
        return changed;
    }

    public static PathSet readXml(Element element) {
        PathSet set = new PathSet();
        if (!element.getAttribute(OS).isEmpty()) {
            // Os.valueOf needs the exact constant name and throws IllegalArgumentException for any
            // other; a missing attribute leaves os null.
            set.os = Os.valueOf(element.getAttribute(OS));
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && PATH.equals(e.getTagName())) {
                boolean included = e.hasAttribute(INCLUDE);
                String path = e.getAttribute(included ? INCLUDE : EXCLUDE);
                // Appended directly, without the replace step of addPath. The folder flag comes
                // from a trailing slash, and the case flag follows this computer's default.
                set.entries.add(new PathV3(path, null, path.endsWith("/") || path.endsWith("\\"), included));
            }
        }
        return set;
    }

    public synchronized void writeXml(Element element) {
        if (os != null) {
            element.setAttribute(OS, os.name());
        }
        for (Path entry : entries) {
            Element e = element.getOwnerDocument().createElement(PATH);
            e.setAttribute(entry.isSelected() ? INCLUDE : EXCLUDE, entry.getComparePath());
            element.appendChild(e);
        }
    }

    @Override
    public synchronized String toString() {
        return "PathSet[os=" + os + ", " + entries + "]";
    }
}
