/*
 * Keeps every backup set keyed by id, in insertion order, and gives each set its id when it is put
 * in the map. Besides lookup, it orders sets for backup by priority, allocates ids for new sets,
 * and rewrites paths in every set for the ${user.home} variable or a changed user home. A user
 * home swap raises a flag. That flag is written to and read from local XML only. While it is set,
 * the authority's next config must override path locks, until clearUserHomeChanged is called.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigProperties;
import com.renrilin.config.XmlConfigNode;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.BackupSetId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The backup sets by id, in XML &lt;backupSet id="1"&gt; elements. An XML that has backup sets holds all of
 * them: sets it does not name are removed.
 */
public class BackupSetsConfigMap extends LinkedHashMap<Long, BackupSetConfig> implements XmlConfigNode {
    private static final String BACKUP_SET = "backupSet";
    private static final String ID = "id";
    private static final String USER_HOME_CHANGED = "userHomeChanged";

    /**
     * Holds the result of the latest replacePathVariables call. Each call overwrites it, even when
     * the call changes nothing.
     */
    private volatile boolean pathVariablesReplaced;
    /**
     * Raised by swapUserHome, cleared by clearUserHomeChanged, and loaded from local XML. An
     * authority XML never changes it.
     */
    private volatile boolean userHomeChanged;

    /**
     * Puts the set under the id, which the set then reports as its backup set id.
     */
    @Override
    public synchronized BackupSetConfig put(Long id, BackupSetConfig set) {
        // readXml and addNewBackupSet both insert through here, so their sets report their map key
        // as their id.
        set.setId(id);
        return super.put(id, set);
    }

    /**
     * The given set ids in the order the sets are backed up: by their priority, a lower number first, then
     * sets without a priority, then ids the config does not hold. Equal ranks keep the config's order.
     */
    public synchronized List<BackupSetId> prioritizeBackupSets(Set<BackupSetId> backupSetIds) {
        // A snapshot of the config order. An id that is not in the config sorts after every id
        // that is.
        List<Long> configOrder = new ArrayList<>(keySet());
        List<BackupSetId> ordered = new ArrayList<>(backupSetIds);
        // Sorts by three keys: rank, then config position, then the id's natural order for ids the
        // config lacks. The contains check is needed because indexOf would give -1 for a missing
        // id and sort it first. Example: set 1 (priority 5), set 2 (no priority), set 3 (priority
        // 1) and unknown id 9 give [3, 1, 2, 9].
        ordered.sort(Comparator.comparingInt((BackupSetId id) -> rank(get(id.asPrimitive())))
            .thenComparingInt(id -> configOrder.contains(id.asPrimitive()) ? configOrder.indexOf(id.asPrimitive()) : Integer.MAX_VALUE)
            .thenComparing(Comparator.naturalOrder()));
        return Collections.unmodifiableList(ordered);
    }

    /**
     * Turns a set into a sort key: its priority; MAX_VALUE - 1 when it has no priority; MAX_VALUE
     * when the config has no such set. So sets without a priority still come before unknown ids,
     * and a negative priority sorts before zero.
     */
    private static int rank(BackupSetConfig set) {
        if (set == null) {
            return Integer.MAX_VALUE;
        }
        Integer priority = set.priority.getValue();
        return priority == null ? Integer.MAX_VALUE - 1 : priority;
    }

    /**
     * The set every device has ({@link BackupSetId#DEFAULT_ID}), or null when the config has none.
     */
    public synchronized BackupSetConfig getDefaultBackupSet() {
        return get(BackupSetId.DEFAULT_ID.asPrimitive());
    }

    /**
     * Adds an empty set with the given name under the next free id.
     */
    public synchronized BackupSetConfig addNewBackupSet(String name) {
        // The new id is one more than the largest key, or 1 when the map is empty. For keys {1, 4}
        // it gives 5, and a gap below the maximum is never reused.
        long id = keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1;
        BackupSetConfig set = new BackupSetConfig();
        set.name.setValue(name);
        put(id, set);
        return set;
    }

    /**
     * True when the last {@link #replacePathVariables} changed a path.
     */
    public boolean isPathVariablesReplaced() {
        return pathVariablesReplaced;
    }

    /**
     * True from a user home change that moved paths until the authority's config is next applied; the
     * authority must then take the new paths even where it locked the path set.
     */
    public boolean shouldOverrideLockForChangedUserHome() {
        return userHomeChanged;
    }

    /**
     * The authority now holds these paths.
     */
    public void clearUserHomeChanged() {
        userHomeChanged = false;
    }

    /**
     * Puts the given user home in place of the ${user.home} variable in every path.
     */
    public void replacePathVariables(String userHome) {
        // A null or blank home changes nothing and resets the flag to false.
        boolean replaced = false;
        if (userHome != null && !userHome.isBlank()) {
            // The trailing slash is dropped, so home "/Users/a/" turns "${user.home}/Docs" into
            // "/Users/a/Docs" without a double slash.
            String home = trimSlash(userHome);
            for (BackupSetConfig set : values()) {
                // Passes true, so locked path sets are rewritten too. The |= visits every set and
                // turns true if any one set changed.
                replaced |= replacePaths(set, p -> p.replace("${user.home}", home), true);
            }
        }
        pathVariablesReplaced = replaced;
    }

    /**
     * Moves paths under the previous user home to the new one. A locked path set is changed only when
     * overrideLocks is set.
     *
     * @return true when any path moved
     */
    public boolean swapUserHome(String prevUserHome, String newUserHome, boolean overrideLocks) {
        // Both homes must be non-null. After trimming, "/home/a/" and "/home/a" match alike.
        String prev = trimSlash(prevUserHome);
        String next = trimSlash(newUserHome);
        boolean swapped = false;
        for (BackupSetConfig set : values()) {
            // Matches the home itself or a path below it, case-sensitively, so prev "/home/al"
            // leaves "/home/alice" alone. Example: prev "/home/a" and next "/home/b" turn
            // "/home/a/docs" into "/home/b/docs".
            swapped |= replacePaths(set, p -> p.equals(prev) || p.startsWith(prev + "/") ? next + p.substring(prev.length()) : p,
                overrideLocks);
        }
        // This method only raises the flag. A later swap that moves nothing leaves an earlier
        // change still pending.
        if (swapped) {
            userHomeChanged = true;
        }
        return swapped;
    }

    /**
     * Gives the default name to every set that has none.
     */
    public void nameUnnamedSets(String defaultName) {
        for (BackupSetConfig set : values()) {
            if (!set.name.hasValue()) {
                set.name.setValue(defaultName);
            }
        }
    }

    private static boolean replacePaths(BackupSetConfig set, UnaryOperator<String> change, boolean overrideLocks) {
        // Only the user's pathSet is rewritten. agentManagedPathSet and userExcludes keep their
        // old paths.
        if (set.backupPaths.pathSet.isLocked() && !overrideLocks) {
            return false;
        }
        PathSet paths = set.backupPaths.pathSet.getValue();
        // A null set counts as unchanged. PathSet.replacePaths's boolean result is taken to mean
        // that something changed.
        return paths != null && paths.replacePaths(change);
    }

    private static String trimSlash(String path) {
        // A lone "/" is kept, and only one trailing slash is removed.
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public synchronized void readXml(Element element, ConfigProperties props) {
        // The sets are collected apart first, so the map is swapped in one step under the lock and
        // keeps the XML's order.
        Map<Long, BackupSetConfig> sets = new LinkedHashMap<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && BACKUP_SET.equals(e.getTagName())) {
                // A missing or non-numeric id throws here, before clear(), so the map keeps its
                // keys.
                long id = Long.parseLong(e.getAttribute(ID));
                // An existing set is reused and read into, so code holding a reference to it sees
                // the new values.
                BackupSetConfig set = containsKey(id) ? get(id) : new BackupSetConfig();
                set.readXml(e, props);
                // A repeated id keeps the position of its first element, but the set from its last
                // element.
                sets.put(id, set);
            }
        }
        // Sets the XML does not name are dropped here.
        clear();
        sets.forEach(this::put);
        // Only local XML carries the flag, and there a missing attribute reads as false.
        if (!props.isFromAuthority()) {
            userHomeChanged = Boolean.parseBoolean(element.getAttribute(USER_HOME_CHANGED));
        }
    }

    @Override
    public synchronized void writeXml(Element element, boolean includeLocal) {
        // The flag goes only to local output, and only when true.
        if (includeLocal && userHomeChanged) {
            element.setAttribute(USER_HOME_CHANGED, "true");
        }
        forEach((id, set) -> {
            Element e = element.getOwnerDocument().createElement(BACKUP_SET);
            e.setAttribute(ID, Long.toString(id));
            set.writeXml(e, includeLocal);
            element.appendChild(e);
        });
    }
}
