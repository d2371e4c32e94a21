/*
 * Pairs the elements of two collections by position into a sequential stream, filling the side
 * that runs out first with null. ZipIterator takes one element from each iterator per step and
 * keeps going until both are exhausted. A null element inside either collection is rejected with
 * NullPointerException. A null in a pair can therefore only mean that side has no more elements.
 */
package com._1c.dmf.internal.migrationbuilder;

import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.Pair;

import java.util.Collection;
import java.util.Iterator;

import java8.util.Spliterator;
import java8.util.Spliterators;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

/**
 * Вспомогательные функции для работы с потоками.
 */
public final class StreamUtils {

    /**
     * Package-private and empty; the class exposes only static methods.
     */
    StreamUtils() {
    }

    /**
     * Объединить две коллекции в один поток, взяв по одному элементу из каждой, а когда в какой-то не осталось
     * элементов — то заменить его на null.
     *
     * @param collection1 первая коллекция.
     * @param collection2 вторая коллекция.
     * @param <T1> тип элемента первой коллекции.
     * @param <T2> тип элемента второй коллекции.
     * @return поток с парой, где первый элемент из первой коллекции, а второй - из второй.
     */
    public static <T1, T2> Stream<Pair<T1, T2>> zip(
            Collection<T1> collection1,
            Collection<T2> collection2) {
        // Both collections are iterated lazily, so they should not change while the stream is
        // consumed.
        checkNotNull(collection1, "collection1 must not be null");
        checkNotNull(collection2, "collection2 must not be null");
        // For [a, b, c] and [x] the stream yields (a, x), (b, null), (c, null), which is three
        // pairs, matching the size estimate max(3, 1). The final false makes the stream
        // sequential, and NONNULL refers to the pairs themselves, not their parts.
        return StreamSupport.stream(
                Spliterators.spliterator(
                        new ZipIterator<>(
                                collection1.iterator(),
                                collection2.iterator()
                        ),
                        Math.max(collection1.size(), collection2.size()),
                        Spliterator.ORDERED | Spliterator.NONNULL),
                false
        );
    }

    private static class ZipIterator<T1, T2> implements Iterator<Pair<T1, T2>> {

        private final Iterator<T1> first;
        private final Iterator<T2> second;

        private ZipIterator(Iterator<T1> first, Iterator<T2> second) {
            checkNotNull(first, "first must not be null");
            checkNotNull(second, "second must not be null");
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean hasNext() {
            // Stays true while either side has elements, so the longer collection decides the
            // length.
            return first.hasNext() || second.hasNext();
        }

        @Override
        public Pair<T1, T2> next() {
            // The first iterator is always advanced before the second.
            return Pair.pair(nextOrNull(first), nextOrNull(second));
        }

        private <T> T nextOrNull(Iterator<T> iterator) {
            if (!iterator.hasNext()) {
                return null;
            }
            T item = iterator.next();
            // Rejecting null here keeps null in a pair reserved for an exhausted side.
            if(item == null) {
                throw new NullPointerException(IMessagesList.Messages.collection_contains_null());
            }
            return item;
        }
    }
}
