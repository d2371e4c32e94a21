/*
 * Deletes the permanent indexes present at the given position from every permanent table that
 * exists only at that position.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.base.Preconditions;

import java.util.List;

import java8.lang.Iterables;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Удаляет постоянные индексы, присутствующие в заданной позиции, у постоянных таблиц,
 * которые присутствуют только в этой позиции.
 */
public class RemoveIndexesOptimizer implements IDbSpaceOptimizer
{
    /**
     * Position compared against table and index presence; the constructor rejects null.
     */
    private final DbPosition position;

    public RemoveIndexesOptimizer(DbPosition position)
    {
        Preconditions.checkNotNull(position, "position must not be null");
        this.position = position;
    }

    @Override
    public void optimize(IDbSpace dbSpace)
    {
        for (IDbTable dbTable : dbSpace.getTables())
        {
            // Temporary tables are left as they are, as are tables that also exist at any other
            // position.
            if (dbTable.presentOnlyIn(position) && ! dbTable.isTemporary())
            {
                // Indexes are gathered into a list before removal so removeIndex does not run
                // while getIndexes() is streamed; temporary indexes and indexes absent from the
                // position stay.
                final List<IDbIndex> indexesToDelete =
                    StreamSupport.stream(dbTable.getIndexes())
                                 .filter(dbIndex -> dbIndex.presentIn(position) && ! dbIndex.isTemporary())
                                 .collect(Collectors.toList());
                Iterables.forEach(
                    indexesToDelete,
                    dbTable::removeIndex);
            }
        }
    }
}
