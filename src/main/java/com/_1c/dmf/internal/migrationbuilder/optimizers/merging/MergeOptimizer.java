/*
 * Reuses source tables as target tables instead of creating new ones: optimize builds a merging
 * map and hands it to dbSpace.merge. Candidates are target-only tables fed by exactly one
 * unfiltered SQL transfer whose row source resolves to a same-named, source-only table. For each
 * candidate, column and index merge pairs are built, and the resulting TableMergePair is screened
 * by the injected IMergingConditions, which also shapes the final map.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.JoinedTable;
import com.e1c.annotations.Nullable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public class MergeOptimizer implements IDbSpaceOptimizer {

  private final IMergingConditions mergingConditions;

  public MergeOptimizer(IMergingConditions mergingConditions) {
    this.mergingConditions = mergingConditions;
  }

  @Override
  public void optimize(IDbSpace dbSpace) {
    dbSpace.merge(calculateMergingMap(dbSpace));
  }

  private MergingMap<IDbTable, TableMergePair> calculateMergingMap(IDbSpace dbSpace) {
    // The stream is lazy: no table is examined until prepareMergingMap collects it.
    Stream<TableMergePair> mergingPairs =
        StreamSupport.stream(dbSpace.getTables())
            .filter(IDbObject::presentOnlyInTarget)
            // откуда нужно переносить данные в таблицу
            .map(
                tableToCreate ->
                    findRowSourceToMerge(tableToCreate, dbSpace.getTransfers(tableToCreate)))
            .filter(Objects::nonNull)
            .map(
                rowSourceToMerge ->
                    createTableMergePair(rowSourceToMerge.dbTransfer, rowSourceToMerge.rowSource))
            .filter(mergingConditions::canTablesBeMerged);
    return mergingConditions.prepareMergingMap(mergingPairs, dbSpace);
  }

  private TableMergePair createTableMergePair(
      IDbTransfer dbTransfer, DbTableReference tableRef) {
    // The column map is built first because index pairing checks index columns through it.
    MergingMap<IDbColumn, MergePair<IDbColumn>> columnMergingMap =
        columnsMergingMap(tableRef, dbTransfer);

    return new TableMergePair(
        tableRef.getDbTable(),
        columnMergingMap,
        indexesMergingMap(tableRef.getDbTable(), dbTransfer.getTargetTable(), columnMergingMap),
        tableRef,
        dbTransfer);
  }

  @Nullable
  private RowSourceToMerge findRowSourceToMerge(IDbTable table, Collection<IDbTransfer> transfers) {
    // A table filled from zero or from several transfers is never merged.
    if (transfers.size() != 1) {
      return null;
    }
    IDbTransfer dbTransfer = Iterables.getOnlyElement(transfers);
    if (dbTransfer.isFiltered()
        || !dbTransfer.hasSqlRowSource()
        || !StreamSupport.stream(dbTransfer.getColumns()).allMatch(dbTransfer::hasSqlExpression)) {
      return null;
    }
    DbTableReference tableRef = findRowSourceInTableSource(dbTransfer.getSqlRowSource());
    if (tableRef == null) {
      return null;
    }
    IDbTable dbTable = tableRef.getDbTable();

    // The row source table must exist only on the source side and carry the same name as the table
    // being created, e.g. a target table ORDERS can only be fed from a source table ORDERS.
    if (!dbTable.presentOnlyInSource()
        || !table.onTarget().getName().equals(dbTable.onSource().getName())) {
      return null;
    }
    return new RowSourceToMerge(tableRef, dbTransfer);
  }

  /**
   * Walks down the left side of LEFT joins to the table that supplies every row: for (A LEFT JOIN
   * B) LEFT JOIN C it returns A. Any other join type, or a left side that is neither a table
   * reference nor a LEFT join, yields null.
   */
  @Nullable
  private DbTableReference findRowSourceInTableSource(TableSource tableSource) {
    if (tableSource instanceof DbTableReference) {
      return (DbTableReference) tableSource;
    } else if (tableSource instanceof JoinedTable
        && ((JoinedTable) tableSource).getJoinType().equals(JoinedTable.JoinType.LEFT)) {
      return findRowSourceInTableSource(((JoinedTable) tableSource).getLeftSource());
    } else {
      return null;
    }
  }

  private MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap(
      DbTableReference rowSource, IDbTransfer dbTransfer) {
    // Target columns that cannot be paired are dropped, so the map may cover only part of the
    // columns. A source column is merged with the first target column paired with it; any other
    // target column that copies it stays a new column.
    Set<IDbColumn> mergedSourceColumns = Sets.newHashSet();
    // Computed target columns are matched against any compatible column of the source table; other
    // target columns must be a plain column reference into the row source. The set filter relies
    // on sequential stream order to keep the first pair for each source column.
    return StreamSupport.stream(
            dbTransfer.getTargetTable().getColumns())
        .filter(IDbObject::presentInTarget)
        .map(
            c ->
                c.onTarget().isComputed()
                    ? findComputedColumnToMerge(rowSource, c)
                    : findColumnToMergeInExpression(rowSource, dbTransfer, c))
        .filter(Objects::nonNull)
        .filter(p -> mergedSourceColumns.add(p.getFromSource()))
        .collect(MergingMap.toMergingMap());
  }

  private MergingMap<IDbIndex, MergePair<IDbIndex>> indexesMergingMap(
      IDbTable sourceTable,
      IDbTable targetTable,
      MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap) {
    // Tries every target index against every source index, e.g. 2 target and 3 source indexes give
    // 6 candidate pairs, and keeps each pair that canIndexesBeMerged accepts; pairs are built as
    // (source, target).
    return StreamSupport.stream(targetTable.getIndexes())
        .flatMap(
            i ->
                StreamSupport.stream(sourceTable.getIndexes())
                    .map(mi -> new MergePair<>(mi, i)))
        .filter(p -> mergingConditions.canIndexesBeMerged(p, columnsMergingMap))
        .collect(MergingMap.toMergingMap());
  }

  @Nullable
  private MergePair<IDbColumn> findComputedColumnToMerge(
      DbTableReference rowSource, IDbColumn column) {
    // Returns the first compatible source column in the table's column order, or null when none
    // fits.
    for (IDbColumn c : rowSource.getDbTable().getColumns()) {
      MergePair<IDbColumn> toMerge = new MergePair<>(c, column);
      if (mergingConditions.isCompatibleColumns(toMerge)) {
        return toMerge;
      }
    }
    return null;
  }

  @Nullable
  private MergePair<IDbColumn> findColumnToMergeInExpression(
      DbTableReference rowSource, IDbTransfer dbTransfer, IDbColumn column) {
    if (!dbTransfer.hasSqlExpression(column)) {
      return null;
    }
    SqlExpression expression = dbTransfer.getColumnExpression(column);
    // Only a bare column of this exact row source reference qualifies; a derived expression or a
    // column from a joined table leaves the target column unpaired.
    if (!(expression instanceof DbColumnExpression)
        || !((DbColumnExpression) expression).getTableReference().equals(rowSource)) {
      return null;
    }
    MergePair<IDbColumn> mergePair =
        new MergePair<>(((DbColumnExpression) expression).getDbColumn(), column);
    return mergingConditions.isCompatibleColumns(mergePair) ? mergePair : null;
  }

  /**
   * Carries the chosen row source together with its transfer between stream stages.
   */
  private static class RowSourceToMerge {

    private final DbTableReference rowSource;
    private final IDbTransfer dbTransfer;

    private RowSourceToMerge(DbTableReference rowSource, IDbTransfer dbTransfer) {
      this.rowSource = rowSource;
      this.dbTransfer = dbTransfer;
    }
  }
}
