/*
 * Defines the rules the merge optimizer consults when deciding whether a source table, its columns
 * and its indexes can be reused as a target object, plus the final pass that turns the accepted
 * table pairs into a merging map.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;

import java8.util.stream.Stream;

public interface IMergingConditions {

  boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair);

  boolean canIndexesBeMerged(
      MergePair<IDbIndex> indexMergePair,
      MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap);

  boolean canTablesBeMerged(TableMergePair tableMergingPair);

  MergingMap<IDbTable, TableMergePair> prepareMergingMap(
      Stream<TableMergePair> tableMergingPairs, IDbSpace dbSpace);
}
