/*
 * Removes temporary columns whose value is computed inside the table's own single intra-table
 * transfer, and rewrites all SQL that reads them to use the computing expression instead. optimize
 * first walks all tables. It gathers each qualifying column with its expression into one map while
 * deleting the column from the transfer and the table. It then fails if any index projection still
 * uses one of those columns, and only afterwards runs ColumnReplacer over the space's SQL.
 * ColumnReplacer builds a fresh TableReferenceReplacer for each hit, which clones the stored
 * expression with its table reference swapped for the reference the query used.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Реализация оптимизатора, который удаляет все временные колонки, по которым выполняется внутренняя толкучка,
 * а заменяет их в запросах на выражения, использумые при толкучке.
 */
@SuppressWarnings("PMD.UnusedPrivateField")
public class ReduceTemporaryColumnsForIntraTableTransfersOptimizer implements IDbSpaceOptimizer
{

    @Override
    public void        optimize(IDbSpace dbSpace)
    {
        // Shared across all tables: maps each removed column to the expression that replaces it,
        // and its key set later drives the index check.
        Map<IDbColumn, SqlExpression> columnToReduce = Maps.newHashMap();
        for (IDbTable dbTable : dbSpace.getTables())
        {
            Collection<IDbTransfer> transfers = dbSpace.getTransfers(dbTable);
            // Only a table with exactly one transfer qualifies; a table with two transfers is
            // skipped even if both are intra-table, and getOnlyElement cannot throw here because
            // the size is checked first.
            if (transfers.size() == 1)
            {
                IDbTransfer dbTransfer = Iterables.getOnlyElement(transfers);
                if (dbTransfer.isIntraTable())
                {
                    // A column is taken only if it is temporary, has an SQL expression in this
                    // transfer, and that expression refers to no table other than this one; an
                    // expression with no table reference also passes. Collecting into a list first
                    // keeps the removals below from running while getColumns() is being streamed.
                    final List<IDbColumn> columnFromTableToReduce =
                    StreamSupport.stream(dbTable.getColumns())
                                 .filter(IDbObject::isTemporary)
                                 .filter(dbTransfer::hasSqlExpression)
                                 .filter(column -> UsedTablesCollector
                                          .checkUsedTables(dbTransfer.getColumnExpression(column), dbTable))
                                 .collect(Collectors.toList());
                    for (IDbColumn dbColumn : columnFromTableToReduce)
                    {
                        // The expression is read here, before the column is removed from the
                        // transfer on the next line.
                        columnToReduce.put(dbColumn, dbTransfer.getColumnExpression(dbColumn));
                        dbTransfer.removeColumn(dbColumn);
                        dbTable.removeColumn(dbColumn);
                    }
                }
            }
        }
        // An index is added once per matching projection column, so it can appear more than once
        // in the message.
        final List<IDbIndex> indexesWithReducedColumns = indexesWithColumns(dbSpace, columnToReduce.keySet());
        if (!indexesWithReducedColumns.isEmpty())
        {
            throw new MigrationBuilderException(IMessagesList.Messages.indexes_contain_temporary_columns(
                                                                        Joiner.on(", ").join(indexesWithReducedColumns)
            ));
        }

        if (!columnToReduce.isEmpty())
        {
            dbSpace.processSql(new ColumnReplacer(columnToReduce));
        }
    }

    private List<IDbIndex> indexesWithColumns(IDbSpace dbSpace, Set<IDbColumn> columns)
    {
        final List<IDbIndex> result = Lists.newArrayList();
        for (IDbTable dbTable : dbSpace.getTables())
        {
            for (IDbIndex dbIndex : dbTable.getIndexes())
            {
                for (IDbIndexProjection projection : dbIndex.getProjections())
                {
                    for (IDbColumn dbColumn : projection.getColumns())
                    {
                        if (columns.contains(dbColumn))
                        {
                            result.add(dbIndex);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clones one stored expression, replacing its reference to the source table with the given
     * one. The replaced flag makes an instance usable for a single reference, so a second
     * reference to the same table, or any reference to another table, raises
     * MigrationBuilderException.
     */
    private static class TableReferenceReplacer extends SpecialCloneSqlVisitor
    {

        private final DbTableReference replaceTo;
        private       boolean          replaced;

        TableReferenceReplacer(DbTableReference replaceTo)
        {
            this.replaceTo = replaceTo;
            this.replaced = false;
        }

        @Override
        protected SqlExpression   visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn)
        {
            return new DbColumnExpression(((DbTableReference) visitedTableReference), dbColumn);
        }

        @Override
        protected TableSource     visitDbTableReference(DbPosition position, IDbTable dbTable)
        {
            if (!replaceTo.getDbTable().equals(dbTable))
            {
                throw new MigrationBuilderException(IMessagesList.Messages.temporary_column_expression_contains_reference_to_another_table(dbTable));
            }
            else if (replaced)
            {
                throw new MigrationBuilderException(IMessagesList.Messages.temporary_column_expression_contains_different_references_to_table(dbTable));
            }
            else
            {
                replaced = true;
                return replaceTo;
            }
        }
    }

    private static class ColumnReplacer extends SpecialCloneSqlVisitor
    {
        private final Map<IDbColumn, SqlExpression> columnToReplace;

        private ColumnReplacer(Map<IDbColumn, SqlExpression> columnToReplace)
        {
            this.columnToReplace = columnToReplace;
        }

        @Override
        protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn)
        {
            // Example: a query reads temporary column T through reference r of table A, and the
            // map holds T's transfer expression over A; the result is that expression cloned with
            // A's reference replaced by r. Other columns are rebuilt unchanged on r.
            if (columnToReplace.containsKey(dbColumn))
            {
                TableReferenceReplacer tableReferenceReplacer = new TableReferenceReplacer((DbTableReference) visitedTableReference);
                return tableReferenceReplacer.visit(columnToReplace.get(dbColumn));
            }
            else
            {
                return new DbColumnExpression((DbTableReference) visitedTableReference, dbColumn);
            }
        }
    }

}
