/*
 * Implements the merging rules so that source and target objects merge only when they match:
 * columns by equal projections, indexes by equal name plus the shared rename checks, and tables by
 * equal name with their column and index sets matched in any order. prepareMergingMap then drops a
 * table pair unless its whole source table group and target table group match through the same
 * map.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.optimizers.UsedTablesCollector;

import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public class IdenticalMergingConditions implements IMergingConditions {

  /**
   * A column pair qualifies only if both columns pass checkProjections and the two projections are
   * equal by their own equals.
   */
  @Override
  public boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair) {
    IDbColumnProjection columnFromSource = columnMergePair.getFromSource().onSource();
    IDbColumnProjection columnFromTarget = columnMergePair.getFromTarget().onTarget();
    return MergingConditionUtils.checkProjections(columnMergePair)
        && Objects.equals(columnFromSource, columnFromTarget);
  }

  /** Должно быть идентично */
  @Override
  public boolean canIndexesBeMerged(
      MergePair<IDbIndex> indexMergePair,
      MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap) {
    IDbIndexProjection indexFromSource = indexMergePair.getFromSource().onSource();
    IDbIndexProjection indexFromTarget = indexMergePair.getFromTarget().onTarget();
    // Index names must match exactly; uniqueness, clustering and the column mapping are checked in
    // MergingConditionUtils.indexCanRename.
    return Objects.equals(indexFromSource.getName(), indexFromTarget.getName())
        && MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap);
  }

  @Override
  public boolean canTablesBeMerged(TableMergePair tableMergePair) {
    IDbTableProjection tableFromSource = tableMergePair.getFromSource().onSource();
    IDbTableProjection tableFromTarget = tableMergePair.getFromTarget().onTarget();
    // The cheap checks come first: both tables must pass checkProjections and carry the same name,
    // or the column and index comparison is skipped. A target column is left out of the column
    // comparison only when it is temporary, has an SQL expression in the transfer, and
    // UsedTablesCollector.checkUsedTables returns true for that expression against the source
    // table; every other target column, and every index on both sides, must be matched.
    boolean tablesIsEquals =
        MergingConditionUtils.checkProjections(tableMergePair)
            && Objects.equals(tableFromSource.getName(), tableFromTarget.getName());
    if (!tablesIsEquals) {
      return false;
    }

    // остлеживаем слияние таблиц, разрешая, чтобы целевая таблица содержала дополнительные
    // необъявленные колонки
    // колонки в любом порядке
    return tableMergePair
                .getColumnsMergingMap()
                .areCollectionsMergedInAnyOrder(
                    tableMergePair.getFromSource().getColumns(),
                    StreamSupport.stream(tableMergePair
                        .getFromTarget()
                        .getColumns())
                        .filter(
                            c ->
                                !c.isTemporary()
                                    || !tableMergePair.getDbTransfer().hasSqlExpression(c)
                                    || !UsedTablesCollector.checkUsedTables(
                                        tableMergePair.getDbTransfer().getColumnExpression(c),
                                        tableMergePair.getFromSource()))
                        .collect(Collectors.toList()))
            && tableMergePair
                .getIndexesMergingMap()
                .areCollectionsMergedInAnyOrder(
                    tableMergePair.getFromSource().getIndexes(),
                    tableMergePair.getFromTarget().getIndexes());
  }

  @Override
  public MergingMap<IDbTable, TableMergePair> prepareMergingMap(
      Stream<TableMergePair> tableMergingPairs, IDbSpace dbSpace) {
    // All candidate pairs are collected first so that the group check below can look up the
    // partners of other tables.
    MergingMap<IDbTable, TableMergePair> map = tableMergingPairs.collect(MergingMap.toMergingMap());
    // A pair survives only when its source-side and target-side table groups match through the
    // full, unfiltered map, in any order; because the check reads that first map, dropping one
    // pair here does not re-test the other pairs of its group.
    return StreamSupport.stream(map.getMergingPairs())
        .filter(
            tableMergePair ->
                map.areCollectionsMergedInAnyOrder( // порядок таблиц не важен
                    dbSpace.getTableGroup(DbPosition.SOURCE, tableMergePair.getFromSource()),
                    dbSpace.getTableGroup(DbPosition.TARGET, tableMergePair.getFromTarget())))
        .collect(MergingMap.toMergingMap());
  }
}
