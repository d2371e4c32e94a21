/*
 * Applies order-sensitive merging rules for PostgreSQL, which are also used for H2. Columns and
 * indexes use the shared column and index-rename checks. A table pair must pass the primary-key
 * check and every non-temporary transfer column must have a merge partner. It must also pair its
 * source columns with target columns position by position. The merging map is built directly from
 * the pairs.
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

import java.util.Iterator;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

class PostgresqlMergingConditions implements IMergingConditions
{
    @Override
    public boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair)
    {
        return MergingConditionUtils.columnCanBeMerged(columnMergePair);
    }

    @Override
    public boolean canIndexesBeMerged(
            MergePair<IDbIndex> indexMergePair,
            MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
    {
        return MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap);
    }

    @Override
    public boolean canTablesBeMerged(TableMergePair tableMergePair)
    {
		// The primary-key check runs first, so the column scans below are skipped when it fails.
		if (!MergingConditionUtils.primaryKeyCanBeMerged(tableMergePair))
		{
			return false;
		}

        // Temporary transfer columns are ignored here. A single non-temporary transfer column that
        // the columns map cannot merge, that is one that still needs computed data, is enough to
        // reject the table pair.
        if (StreamSupport.stream(tableMergePair.getDbTransfer().getColumns())
                .filter(column -> !column.isTemporary())
                .anyMatch(column -> !tableMergePair.getColumnsMergingMap().canBeMerged(column)))
        {
            return false;
        }

        // Колонки источника должны сливаться с колонками приемника в том же порядке
        Iterator<IDbColumn> sourceColumnIterator = tableMergePair.getFromSource().getColumns().iterator();
        Iterator<IDbColumn> targetColumnIterator = tableMergePair.getFromTarget().getColumns().iterator();

        // Example: source (a, b) with target (a', b', c') passes, since a maps to a' and b to b';
        // target columns left over after the source runs out are not checked. Source (a, b) with
        // target (b', a') fails on the first step, because a' is not b'.
        while (sourceColumnIterator.hasNext())
        {
            IDbColumn sourceColumn = sourceColumnIterator.next();
            IDbColumn mergedColumn = tableMergePair.getColumnsMergingMap().mergedWith(sourceColumn);

            if (mergedColumn == null)
            {
                return false; // у колонки из SOURCE нет пары
            }

            // The target iterator advances once per source column, so running out of target
            // columns before the source ends also rejects the pair.
            if (!targetColumnIterator.hasNext() || !mergedColumn.equals(targetColumnIterator.next()))
            {
                return false; // пара колонки из SOURCE стоит не на том же месте
            }
        }

        return true;
    }

    @Override
    public MergingMap<IDbTable, TableMergePair> prepareMergingMap(
            Stream<TableMergePair> tableMergePairs, IDbSpace dbSpace)
    {
        return tableMergePairs.collect(MergingMap.toMergingMap());
   }
}
