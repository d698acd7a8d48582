/*
 * PatternList implements it and returns a copy of its patterns in the order they were added.
 */
package com.renrilin.utils;

import java.util.List;

/**
 * An ordered list of regular expressions matched against paths.
 */
public interface IPatternList {
    List<String> getPatterns();
}
