/*
 * Replaces the column definitions of tables that exist only in the source with the definitions the
 * live database reports. It reads the database's tables through introspection, but only when at
 * least one such table exists. It then matches tables and columns by their source names. A
 * definition that differs from the model is logged as a warning and then overwritten. A missing
 * table or column stops the build with MigrationBuilderException.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обновлят определения колонок в части исходных таблиц по результатам интроспекции БД.
 * 
 * @param <ChangesModelMapping> - маппинг, содержащий все необходимые данные связи модели и БД
 */
public class DbColumnDefinitionsFromDatabase<ChangesModelMapping extends IChangesModelMapping<?, ?, ?, ?, ?>>
    implements IDbSpaceBuilder<ChangesModelMapping>
{
    /**
     * Used only to warn when a model definition and a database definition differ.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DbColumnDefinitionsFromDatabase.class);
    private final ISqlDataSource sqlDataSource;

    public DbColumnDefinitionsFromDatabase(ISqlDataSource sqlDataSource)
    {
        Preconditions.checkNotNull(sqlDataSource, "sqlDataSource must not be null"); //$NON-NLS-1$
        this.sqlDataSource = sqlDataSource;
    }

    @Override
    public void build(IDbSpace dbSpace, ChangesModelMapping mapping)
    {
        // Only tables that exist solely in the source are matched against the live database; every
        // other table is left untouched.
        List<IDbTable> onlySourceTable =
            StreamSupport.stream(dbSpace.getTables()).filter(IDbObject::presentOnlyInSource).collect(Collectors.toList());

        if (!onlySourceTable.isEmpty())
        {
            // Indexes the introspected tables by name; Guava's uniqueIndex throws
            // IllegalArgumentException if two tables report the same name.
            Map<SqlIdentifier, CreateTableOperator> tables =
                Maps.uniqueIndex(this.sqlDataSource.getIntrospection().getTables(), CreateTableOperator::getTableName);

            for (IDbTable dbTable : onlySourceTable)
            {
                SqlIdentifier tableName = dbTable.onSource().getName();
                // A source-only table must exist in the database, otherwise the build is aborted
                // instead of keeping the model's definitions.
                if (!tables.containsKey(tableName))
                {
                    throw new MigrationBuilderException(IMessagesList.Messages.table_not_found(tableName));
                }

                // Column name to definition for this table; as with the standard toMap, a
                // duplicate column name throws IllegalStateException.
                Map<SqlIdentifier, ColumnDefinition> columnDefinitions =
                    StreamSupport.stream(tables.get(tableName).getColumns())
                        .collect(Collectors.toMap(Column::getName, Column::getDefinition));

                for (IDbColumn dbColumn : dbTable.getColumns())
                {
                    // Columns that are not present in the source have no database counterpart, so
                    // they are skipped.
                    if (dbColumn.presentInSource())
                    {
                        SqlIdentifier columnName = dbColumn.onSource().getName();
                        if (columnDefinitions.containsKey(columnName))
                        {
                            ColumnDefinition modelDefinition = dbColumn.onSource().getColumnDefinition();
                            ColumnDefinition dbDefinition = columnDefinitions.get(columnName);
                            // Objects.equals also covers a null model definition, which counts as
                            // a mismatch against any database definition.
                            if (!Objects.equals(modelDefinition, dbDefinition))
                            {
                                LOGGER.warn(IMessagesList.Messages
                                    .column_definitions_not_equals(columnName, tableName, dbDefinition, modelDefinition));
                            }
                            // The database definition always wins, whether or not it matched.
                            dbColumn.onSource().setColumnDefinition(dbDefinition);
                        }
                        else
                        {
                            // A source column the database table lacks is treated as an error, not
                            // skipped.
                            throw new MigrationBuilderException(
                                IMessagesList.Messages.table_does_not_have_column(tableName, columnName));
                        }
                    }
                }
            }
        }
    }
}
