/*
 * Reads every index in the live database through introspection and rebuilds, at the SOURCE
 * position, the ones that belong to tables present only in the source. Tables are matched by
 * source name, and index columns by the source names of the table's columns that exist in the
 * source. Introspection is skipped entirely when no such table exists. An index that names a
 * column the table lacks stops the build with MigrationBuilderException.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Сформировывает в {@link IDbSpace} набор индексов из данных существующей в БД схемы.
 * 
 * Таблицы, присутствующие только в исходной схеме ({@link IDbObject#presentOnlyInSource()}),
 * рассматриваются как целевые для обработки: по индексам БД для них строится
 * набор {@link IDbIndexProjection}. 
 * 
 * @param <ChangesModelMapping> тип маппинга миграции
 */
public class DbIndexesBuilderFromDatabase<ChangesModelMapping extends IChangesModelMapping<?, ?, ?, ?, ?>>
    implements IDbSpaceBuilder<ChangesModelMapping>
{
    /**
     * Gives the introspection that lists the database's indexes.
     */
    private final ISqlDataSource sqlDataSource;
    /**
     * Creates the empty index projections that are filled below.
     */
    private final IDbObjectFactory dbObjectFactory;

    public DbIndexesBuilderFromDatabase(ISqlDataSource sqlDataSource, IDbObjectFactory dbObjectFactory)
    {
        Preconditions.checkNotNull(sqlDataSource, "sqlDataSource must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null"); //$NON-NLS-1$

        this.sqlDataSource = sqlDataSource;
        this.dbObjectFactory = dbObjectFactory;
    }

    @Override
    public void build(IDbSpace dbSpace, ChangesModelMapping mapping)
    {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$

        // целевые таблицы для заполнения индексами
        Map<SqlIdentifier, IDbTable> dbTableMap = StreamSupport.stream(dbSpace.getTables())
            .filter(IDbObject::presentOnlyInSource)
            .collect(Collectors.toMap(table -> table.onSource().getName(), Functions.identity()));

        if (!dbTableMap.isEmpty())
        {
            // Covers all indexes in the database; the lookup below drops those on other tables.
            Set<CreateIndexOperator> indexes = this.sqlDataSource.getIntrospection().getIndexes();
            for (CreateIndexOperator indexOperator : indexes)
            {
                SqlIdentifier indexName = indexOperator.getIndexName();
                SqlIdentifier tableName = indexOperator.getTableName();
                // Null for tables that are not source-only, which skips the index.
                IDbTable dbTable = dbTableMap.get(tableName);
                if (dbTable != null)
                {
                    IDbIndexProjection dbIndex = this.dbObjectFactory.createDbIndex(indexName);
                    dbIndex.setUnique(indexOperator.isUnique());
                    dbIndex.setClustered(indexOperator.isClustered());
                    // Rebuilt for each index; columns absent from the source are excluded, so an
                    // index naming one of them fails below.
                    Map<SqlIdentifier, IDbColumn> columnMap = StreamSupport.stream(dbTable.getColumns())
                        .filter(IDbObject::presentInSource)
                        .collect(Collectors.toMap(column -> column.onSource().getName(), Functions.identity()));

                    // Columns are added in the order getColumnNames yields them.
                    for (SqlIdentifier columnName : indexOperator.getColumnNames())
                    {
                        if (!columnMap.containsKey(columnName))
                        {
                            throw new MigrationBuilderException(
                                IMessagesList.Messages.index_contains_column_missing_in_table(indexOperator.getIndexName(),
                                    indexOperator.getTableName(), columnName));
                        }
                        // Each column is resolved through the map built above, which leaves out
                        // columns absent from the source.
                        dbIndex.add(columnMap.get(columnName));
                    }

                    // The index reaches the table only after all its columns resolved, so a
                    // failure never leaves a partial index on the table.
                    dbTable.addIndex(DbPosition.SOURCE, dbIndex);
                }
            }
        }
    }
}
