/*
 * Applies looser merging rules for MS SQL Server. A table pair qualifies when at least one target
 * column has a merge partner and the primary key can merge. Columns follow the shared column
 * check. Indexes merge either as clustered indexes with matching projections or when they can be
 * renamed. The merging map is collected directly from the candidate pairs.
 */
package com._1c.dmf.internal.migrationbuilder.mergingconditions;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.MergingConditionUtils;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

class MsSqlMergingConditions implements IMergingConditions
{
    @Override
    public boolean canTablesBeMerged(TableMergePair tableMergePair)
    {
        // Слияние таблиц возможно если существует хотя бы одно слияние колонок
        return StreamSupport.stream(tableMergePair.getFromTarget().getColumns())
                .anyMatch(column -> tableMergePair.getColumnsMergingMap().canBeMerged(column)) &&
                MergingConditionUtils.primaryKeyCanBeMerged(tableMergePair);
    }

    @Override
    public boolean isCompatibleColumns(
            MergePair<IDbColumn> columnMergePair)
    {
        return MergingConditionUtils.columnCanBeMerged(columnMergePair);
    }

    @Override
    public boolean canIndexesBeMerged(MergePair<IDbIndex> indexMergePair,
            MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
    {
        // Each side is read on its own projection: the source index on the source, the target
        // index on the target. Both must be clustered, so a clustered source index meeting a
        // non-clustered target falls through to the rename check.
        IDbIndexProjection sourceProjection = indexMergePair.getFromSource().onSource();
        IDbIndexProjection targetProjection = indexMergePair.getFromTarget().onTarget();

        // Кластерные индексы с совпадающими проекциями сливаются всегда,
        // остальные - если индекс можно переименовать
        return (MergingConditionUtils.checkProjections(indexMergePair) &&
                sourceProjection.isClustered() && targetProjection.isClustered())
                || MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap);
    }

    @Override
    public MergingMap<IDbTable, TableMergePair> prepareMergingMap(Stream<TableMergePair> tableMergePairs, IDbSpace dbSpace)
    {
    	// dbSpace is ignored, so only the incoming pairs shape the map.
    	return tableMergePairs.collect(MergingMap.toMergingMap());
    }
}
