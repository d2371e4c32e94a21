/*
 * Holds stateless checks shared by the merging rules: whether a pair joins a source-only object to
 * a target-only one, and whether column definitions, index properties or primary keys line up
 * through a column merging map.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.StreamUtils;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.sql.operators.ColumnDefinition;

import java.util.List;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class MergingConditionUtils {

  private MergingConditionUtils() {}

  public static boolean checkProjections(MergePair<? extends IDbObject<?>> mergePair) {
    // Both sides must be non-temporary, with the source object present only in the source and the
    // target object present only in the target.
    return !mergePair.getFromSource().isTemporary()
        && mergePair.getFromSource().presentOnlyInSource()
        && !mergePair.getFromTarget().isTemporary()
        && mergePair.getFromTarget().presentOnlyInTarget();
  }

  public static boolean columnCanBeMerged(MergePair<IDbColumn> columnMergePair) {
    IDbColumnProjection columnFromSource = columnMergePair.getFromSource().onSource();
    IDbColumnProjection columnFromTarget = columnMergePair.getFromTarget().onTarget();
    ColumnDefinition columnDefinitionFromSource = columnFromSource.getColumnDefinition();
    ColumnDefinition columnDefinitionFromTarget = columnFromTarget.getColumnDefinition();
    // A default present only on the source is stripped before the definitions are compared, so it
    // alone does not block the merge; a target default is kept and compared as is.
    if (!columnDefinitionFromTarget.hasDefault()) {
      columnDefinitionFromSource = columnDefinitionFromSource.withoutDefault();
    }
    return checkProjections(columnMergePair)
        && columnFromSource.isComputed() == columnFromTarget.isComputed()
        && Objects.equals(columnDefinitionFromSource, columnDefinitionFromTarget);
  }

  public static boolean indexCanRename(
      MergePair<IDbIndex> indexMergePair,
      MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap) {
    IDbIndexProjection indexFromSource = indexMergePair.getFromSource().onSource();
    IDbIndexProjection indexFromTarget = indexMergePair.getFromTarget().onTarget();
    // Uniqueness and clustering must match, and the column lists are compared with
    // areCollectionsMerged rather than the in-any-order variant used for tables.
    return checkProjections(indexMergePair)
        && indexFromSource.isUnique() == indexFromTarget.isUnique()
        && indexFromTarget.isClustered() == indexFromSource.isClustered()
        && columnsMergingMap.areCollectionsMerged(
            indexFromSource.getColumns(), indexFromTarget.getColumns());
  }

  public static boolean primaryKeyCanBeMerged(TableMergePair tableMergePair) {
    List<IDbColumn> sourcePkColumns =
        StreamSupport.stream(tableMergePair.getFromSource().getColumns())
            .filter(c -> c.onSource().getColumnDefinition().isPrimaryKey())
            .collect(Collectors.toList());
    List<IDbColumn> targetPkColumns =
        StreamSupport.stream(tableMergePair.getFromTarget().getColumns())
            .filter(c -> c.onTarget().getColumnDefinition().isPrimaryKey())
            .collect(Collectors.toList());

    // Primary key columns are collected in table column order and compared by position. Each
    // zipped pair needs both elements non-null and the source column mapped to the target column,
    // e.g. source keys (id, ver) pass against target keys (id2, ver2) only if id maps to id2 and
    // ver maps to ver2.
    return StreamUtils.zip(sourcePkColumns, targetPkColumns)
        .allMatch(
            p ->
                p.getFirst() != null
                    && p.getSecond() != null
                    && Objects.equals(
                        tableMergePair.getColumnsMergingMap().mergedWith(p.getFirst()),
                        p.getSecond()));
  }
}
