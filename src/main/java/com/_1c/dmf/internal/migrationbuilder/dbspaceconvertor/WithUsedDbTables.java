/*
 * Pairs a computed result with the set of tables that contributed to it. It provides stream
 * collectors that map tables to values while tracking those tables. Both collectors share one
 * container factory and a combiner that merges partial results from parallel streams.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import java8.util.function.BiConsumer;
import java8.util.function.Function;
import java8.util.function.Supplier;
import java8.util.stream.Collector;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;

/**
 * Содержит результат и использованные в нем таблицы.
 */
public class WithUsedDbTables<T> {

  /**
   * In this flat variant, a table is recorded only if its mapper stream yields at least one
   * element, so a table that maps to an empty stream is left out of usedTables.
   */
  public static <T,  C extends Collection<T>> Collector<IDbTable, WithUsedDbTables<C>, WithUsedDbTables<C>> toWithUsedDbTablesFlat(
      Supplier<C> collectionSupplier,
      Function<IDbTable, Stream<T>> mapper) {

    return collector(
        collectionSupplier,
        (r, t) -> {
          mapper.apply(t).forEach(m -> {
            r.result.add(m);
            r.usedTables.add(t);
          });
        });
  }

  public static <T,  C extends Collection<T>> Collector<IDbTable, WithUsedDbTables<C>, WithUsedDbTables<C>> toWithUsedDbTables(
      Supplier<C> collectionSupplier,
      Function<IDbTable, T> mapper) {

    return collector(
        collectionSupplier,
        (r, t) -> {
          // Unlike the flat variant, every visited table is recorded, with exactly one mapped
          // value added per table.
          r.usedTables.add(t);
          r.result.add(mapper.apply(t));
        });
  }

  private static <T,  C extends Collection<T>> Collector<IDbTable, WithUsedDbTables<C>, WithUsedDbTables<C>> collector(
      Supplier<C> supplier,
      BiConsumer<WithUsedDbTables<C>, IDbTable> accumulator) {
    return Collectors.of(
        () -> new WithUsedDbTables<>(Sets.newHashSet(), supplier.get()),
        accumulator,
        (left, right) -> {
          // Merges right into left and returns left, so left's set and collection are mutated.
          left.usedTables.addAll(right.usedTables);
          left.result.addAll(right.result);
          return left;
        });
  }

  private final Set<IDbTable> usedTables;

  private final T result;

  /**
   * The set and result are stored without copying, so later changes made by the caller show
   * through the getters.
   */
  public WithUsedDbTables(Set<IDbTable> usedTables, T result) {
    Preconditions.checkNotNull(usedTables, "usedTables must not be null");
    Preconditions.checkNotNull(result, "result must not be null");

    this.usedTables = usedTables;
    this.result = result;
  }

  public Set<IDbTable> getUsedTables() {
    return usedTables;
  }

  public T getResult() {
    return result;
  }
}
