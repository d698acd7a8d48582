/*
 * Keeps patterns in a copy-on-write list, so readers never need the lock that addPattern takes.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A pattern list that holds each pattern once, in the order added.
 */
public class PatternList implements IPatternList {
    private final List<String> patterns = new CopyOnWriteArrayList<>();

    /**
     * @return false when the pattern was already in the list
     */
    public synchronized boolean addPattern(String pattern) {
        // The contains check and the add run under one lock, so two threads adding the same
        // pattern leave only one copy.
        if (patterns.contains(pattern)) {
            return false;
        }
        return patterns.add(pattern);
    }

    @Override
    public List<String> getPatterns() {
        // Returns a copy, so callers can change it without affecting this list.
        return new ArrayList<>(patterns);
    }

    @Override
    public String toString() {
        return patterns.toString();
    }
}
