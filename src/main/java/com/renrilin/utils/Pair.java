/*
 * Holds two values of any types, either of which may be null, and compares pairs by value.
 */
package com.renrilin.utils;

import java.util.Objects;

/** Two values, equal to another pair holding equal values. */
public class Pair<A, B> {
    private final A one;
    private final B two;

    public Pair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    public static <A, B> Pair<A, B> of(A one, B two) {
        return new Pair<>(one, two);
    }

    public A getOne() {
        return one;
    }

    public B getTwo() {
        return two;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern accepts any Pair whatever its type arguments, so (1, "a") equals another (1,
        // "a"), and Objects.equals lets null values match.
        return o instanceof Pair<?, ?> p && Objects.equals(one, p.one) && Objects.equals(two, p.two);
    }

    @Override
    public int hashCode() {
        // Objects.hash over both values keeps hashCode consistent with equals, so pairs work as
        // map keys.
        return Objects.hash(one, two);
    }

    @Override
    public String toString() {
        return "(" + one + ", " + two + ")";
    }
}
