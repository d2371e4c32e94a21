/*
 * Decides which source and target database objects may be merged into one for file-based
 * databases, and its rules are the strictest in this package. Columns must have identical
 * projections. Indexes must be renamable and keep the same name. A table pair qualifies only when
 * its projections check out, all columns and indexes on both sides are paired in any order, and
 * the primary key can merge. The merging map is built from the candidate pairs alone.
 */
package com._1c.dmf.internal.migrationbuilder.mergingconditions;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.MergingConditionUtils;

import java8.util.stream.Stream;

public class FileBaseConditions implements IMergingConditions
{
	@Override
	public boolean isCompatibleColumns(
			MergePair<IDbColumn> columnMergePair)
	{
		// Сливаются только колонки с одинаковыми проекциями
		return columnMergePair.getFromSource().onSource().equals(
				columnMergePair.getFromTarget().onTarget());
	}

	@Override
	public boolean canIndexesBeMerged(
			MergePair<IDbIndex> indexMergePair,
			MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
	{
        // Both checks must hold. The name test compares the source index on the source with the
        // target index on the target, so an index whose name differs between the two sides is
        // never merged here, even if its columns line up.
        return MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap) &&
                // имена индексов должны совпадать
                indexMergePair.getFromSource().onSource().getName()
                        .equals(indexMergePair.getFromTarget().onTarget().getName());
	}

	@Override
	public boolean canTablesBeMerged(TableMergePair tableMergePair)
	{
        // Evaluation stops at the first failing condition, so the primary-key check runs only
        // after the projections, columns and indexes have all passed.
        return MergingConditionUtils.checkProjections(tableMergePair) &&
                tableMergePair.getColumnsMergingMap().areCollectionsMergedInAnyOrder(
                        tableMergePair.getFromSource().getColumns(),
                        tableMergePair.getFromTarget().getColumns()) &&
                tableMergePair.getIndexesMergingMap().areCollectionsMergedInAnyOrder(
                        tableMergePair.getFromSource().getIndexes(),
                        tableMergePair.getFromTarget().getIndexes()) &&
                MergingConditionUtils.primaryKeyCanBeMerged(tableMergePair);
	}

	@Override
	public MergingMap<IDbTable, TableMergePair> prepareMergingMap(
			Stream<TableMergePair> tableMergePairs,
			IDbSpace dbSpace)
	{
		// The dbSpace argument is ignored; the result depends only on the incoming pairs.
		return tableMergePairs.collect(MergingMap.toMergingMap());
	}
}
