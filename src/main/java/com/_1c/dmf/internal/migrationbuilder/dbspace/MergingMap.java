/*
 * Holds a set of merge pairs, each linking a source-side object to a target-side object, and
 * answers in either direction which object a given one is merged with. Instances come only from
 * the toMergingMap collector. The constructor converts the pairs once into a bidirectional map, so
 * every later lookup is a map read. The comparison helpers check whether whole collections of
 * source and target objects correspond pair by pair.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.StreamUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import java8.util.function.Supplier;
import java8.util.stream.Collector;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class MergingMap<T, P extends MergePair<T>> {
    private final ImmutableSet<P> mergingPairs;
    private final ImmutableBiMap<T, T> canBeMergedMap;

    /**
     * Accumulates pairs into an ImmutableSet builder, so duplicate pairs collapse. When a parallel
     * stream combines partial results, the right builder's contents are appended to the left one.
     * The finisher then builds the set and wraps it in a new MergingMap.
     */
    public static <T, P extends MergePair<T>> Collector<P, ?, MergingMap<T, P>> toMergingMap() {
        return Collectors.of(
            (Supplier<ImmutableSet.Builder<P>>) ImmutableSet.Builder::new,
            ImmutableSet.Builder::add,
            (left, right) -> {
                left.addAll(right.build());
                return left;
            },
            left -> new MergingMap<T, P>(left.build()),
            Collector.Characteristics.UNORDERED
        );
    }

    private MergingMap(ImmutableSet<P> mergingPairs) {
        Preconditions.checkNotNull(mergingPairs, "mergingPairs must not be null");
        this.mergingPairs = mergingPairs;
        // Fails if two pairs share a source object, because toMap rejects duplicate keys, or share
        // a target object, because ImmutableBiMap.copyOf rejects duplicate values. Each object can
        // therefore appear in at most one pair on each side.
        canBeMergedMap = ImmutableBiMap.copyOf(StreamSupport.stream(mergingPairs)
            .collect(Collectors.toMap(MergePair::getFromSource, MergePair::getFromTarget)));
    }

    public ImmutableSet<P> getMergingPairs() {
        return mergingPairs;
    }

    public boolean isEmpty() {
        return mergingPairs.isEmpty();
    }

    /**
     * Looks among source keys first, then among target values through the inverse view, and
     * returns null when the object is in no pair. For the pair (a, b), mergedWith(a) gives b and
     * mergedWith(b) gives a.
     */
    public T mergedWith(T dbObject) {
        return canBeMergedMap.containsKey(dbObject) ? canBeMergedMap.get(dbObject) : canBeMergedMap.inverse().get(dbObject);
    }

    /**
     * True when the object is either side of any pair.
     */
    public boolean canBeMerged(T dbObject) {
        return canBeMergedMap.containsKey(dbObject) || canBeMergedMap.containsValue(dbObject);
    }

    public boolean areCollectionsMerged(Collection<T> source, Collection<T> target) {
        // Pairs elements by position and is true only if every first element is non-null and
        // equals the partner of its second element. For the pairs (a, b) and (c, d), the
        // collections [a, c] and [b, d] match, but [c, a] and [b, d] do not.
        return StreamUtils.zip(source, target).allMatch(element -> element.getFirst() != null && element.getFirst().equals(mergedWith(element.getSecond())));
    }

    public boolean areCollectionsMergedInAnyOrder(Collection<T> source, Collection<T> target) {
        // Requires equal sizes, maps every source element to its partner, drops elements without
        // one, and checks that the resulting set covers every target element. With pairs (a, b)
        // and (c, d), source [c, a] and target [b, d] give {d, b}, so the result is true.
        return source.size() == target.size() && StreamSupport.stream(source)
                .map(this::mergedWith)
                .filter(t -> t != null)
                .collect(Collectors.toSet())
                .containsAll(target);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MergingMap)) {
            return false;
        }

        MergingMap<?, ?> that = (MergingMap<?, ?>) o;

        // Equality and hash use only the pair set, because the bimap is derived from it.
        return mergingPairs != null ? mergingPairs.equals(that.mergingPairs) : that.mergingPairs == null;

    }

    @Override
    public int hashCode() {
        return mergingPairs != null ? mergingPairs.hashCode() : 0;
    }
}
