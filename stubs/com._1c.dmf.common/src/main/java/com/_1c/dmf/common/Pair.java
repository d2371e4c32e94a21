/* Stand-in for the data migration framework's common types: an immutable pair of values. */
package com._1c.dmf.common;

/**
 * An immutable pair; either value may be {@code null}.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @param first the first value, may be null
     * @param second the second value, may be null
     * @return the pair of both values
     */
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }

    /** @return the first value, may be null */
    public A getFirst() {
        return first;
    }

    /** @return the second value, may be null */
    public B getSecond() {
        return second;
    }
}
