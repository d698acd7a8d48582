package com.renrilin.io.path;

import com.renrilin.utils.Os;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The paths a backup set selects (included) and leaves out (excluded) below them, for one OS. In XML:
 * &lt;pathSet os="Linux"&gt;&lt;path include="/home/me/"/&gt;&lt;path exclude="/home/me/tmp/"/&gt;&lt;/pathSet&gt;.
 */
public class PathSet {
    private static final String PATH = "path";
    private static final String INCLUDE = "include";
    private static final String EXCLUDE = "exclude";
    private static final String OS = "os";

    private record Entry(String path, boolean included) { }

    private final List<Entry> entries = new ArrayList<>();
    private Os os;

    public synchronized void setOs(Os os) {
        this.os = os;
    }

    /**
     * Changes every path with the given function.
     *
     * @return true when any path changed
     */
    public synchronized boolean replacePaths(UnaryOperator<String> change) {
        boolean changed = false;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            String path = change.apply(e.path());
            if (!path.equals(e.path())) {
                entries.set(i, new Entry(path, e.included()));
                changed = true;
            }
        }
        return changed;
    }

    public static PathSet readXml(Element element) {
        PathSet set = new PathSet();
        if (!element.getAttribute(OS).isEmpty()) {
            set.os = Os.valueOf(element.getAttribute(OS));
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && PATH.equals(e.getTagName())) {
                boolean included = e.hasAttribute(INCLUDE);
                set.entries.add(new Entry(e.getAttribute(included ? INCLUDE : EXCLUDE), included));
            }
        }
        return set;
    }

    public synchronized void writeXml(Element element) {
        if (os != null) {
            element.setAttribute(OS, os.name());
        }
        for (Entry entry : entries) {
            Element e = element.getOwnerDocument().createElement(PATH);
            e.setAttribute(entry.included() ? INCLUDE : EXCLUDE, entry.path());
            element.appendChild(e);
        }
    }

    @Override
    public synchronized String toString() {
        return "PathSet[os=" + os + ", " + entries + "]";
    }
}
