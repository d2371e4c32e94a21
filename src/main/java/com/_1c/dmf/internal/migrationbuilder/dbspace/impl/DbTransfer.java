/*
 * Holds one data transfer into a target table: a row source, an optional filter, and a per-column
 * source expression, each paired with a SQL form that can be filled in later. The model form
 * always comes first. The filter's SQL expression needs the filter to be set, and a column's SQL
 * expression needs the column to be added. The intra-table flag can be switched on once through
 * setIntraTable, and only then can setUpdateTableReference replace the reference.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class DbTransfer
    implements IDbTransfer
{
    /**
     * Fixed at construction and never null; it appears in every state and argument error message.
     */
    private IDbTable targetTable;
    /**
     * Starts false and only setIntraTable turns it on; no method turns it off again.
     */
    private boolean intraTable;
    private DbTableReference updateTableReference;
    private Source rowSource;
    private TableSource sqlRowSource;
    private BooleanSourceExpression filter;
    private SqlExpression filterExpression;
    /**
     * Its keys are the transfer's column set, and the other column map may only hold keys present
     * here.
     */
    private Map<IDbColumn, SourceExpression> columnFunctions = Maps.newHashMap();
    /**
     * Optional SQL form per column; a column that is known but has no entry here returns null from
     * getColumnExpression.
     */
    private Map<IDbColumn, SqlExpression> columnExpressions = Maps.newHashMap();

    public DbTransfer(IDbTable targetTable)
    {
        Preconditions.checkNotNull(targetTable, "targetTable must not be null"); //$NON-NLS-1$

        this.targetTable = targetTable;

        this.intraTable = false;
    }

    @Override
    public IDbTable getTargetTable()
    {
        return targetTable;
    }

    @Override
    public boolean isIntraTable()
    {
        return intraTable;
    }

    @Override
    public DbTableReference getUpdateTableReference()
    {
        return updateTableReference;
    }

    public void setIntraTable(DbTableReference updateTableReference)
    {
        Preconditions.checkNotNull(updateTableReference, "updateTableReference must not be null"); //$NON-NLS-1$
        // A second call fails with IllegalStateException; to change the reference later, use
        // setUpdateTableReference.
        Preconditions.checkState(!intraTable,
            "DbTransfer for table \"%s\" is already set to intra table", //$NON-NLS-1$
            this.targetTable);

        this.intraTable = true;
        this.updateTableReference = updateTableReference; 
    }

    public void setUpdateTableReference(DbTableReference updateTableReference)
    {
        Preconditions.checkNotNull(updateTableReference, "updateTableReference must not be null"); //$NON-NLS-1$
        // Rejects the call with IllegalStateException unless setIntraTable ran before.
        Preconditions.checkState(intraTable,
            "DbTransfer for table \"%s\" is not intra table", //$NON-NLS-1$
            this.targetTable);

        this.updateTableReference = updateTableReference;
    }

    @Override
    public Source getRowSource()
    {
        return rowSource;
    }

    /* (non-Javadoc)
     * @see com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer#hasSqlRowSource
     * ()
     */
    @Override
    public boolean hasSqlRowSource()
    {
        return sqlRowSource != null;
    }

    @Override
    public TableSource getSqlRowSource()
    {
        // Throws IllegalStateException when unset; callers check hasSqlRowSource first.
        Preconditions.checkState(sqlRowSource != null,
            "DbTransfer for table \"%s\" does not have sqlRowSource", //$NON-NLS-1$
            this.targetTable);
        return sqlRowSource;
    }

    @Override
    public void setRowSource(Source rowSource)
    {
        this.rowSource = rowSource;
    }

    @Override
    public void setSqlRowSource(TableSource sqlRowSource)
    {
        this.sqlRowSource = sqlRowSource;
    }

    @Override
    public Set<IDbColumn> getColumns()
    {
        // A live key-set view of the function map, so later addColumn or removeColumn calls show
        // up in a set returned earlier.
        return columnFunctions.keySet();
    }

    @Override
    public boolean isFiltered()
    {
        return filter != null;
    }

    @Override
    public boolean hasFilterSqlExpression()
    {
        return filterExpression != null;
    }

    @Override
    public BooleanSourceExpression getFilter()
    {
        return filter;
    }

    @Override
    public void setFilter(BooleanSourceExpression filter)
    {
        this.filter = filter;
    }

    @Override
    public SqlExpression getFilterExpression()
    {
        return filterExpression;
    }

    @Override
    public void setFilterExpression(SqlExpression filterExpression)
    {
        // The model filter must be set before its SQL form; a null argument is accepted and clears
        // the SQL filter.
        Preconditions.checkState(this.filter != null,
            "DbTransfer for table \"%s\" is not filtered", //$NON-NLS-1$
            this.targetTable);
        this.filterExpression = filterExpression;
    }

    @Override
    public boolean hasSqlExpression(IDbColumn column)
    {
        return columnExpressions.containsKey(column);
    }

    @Override
    public SourceExpression getColumnFunction(IDbColumn column)
    {
        Preconditions.checkNotNull(column, "column must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(columnFunctions.containsKey(column),
            "This transfer for table \"%s\" does not contain function for column \"%s\".", //$NON-NLS-1$
            this.targetTable,
            column);
        return columnFunctions.get(column);
    }

    @Override
    public void setColumnSourceExpression(IDbColumn column, SourceExpression function)
    {
        Preconditions.checkNotNull(column, "column must not be null"); //$NON-NLS-1$
        // Only replaces the function of a column already added through addColumn; it never adds a
        // column, and unlike addColumn it does not reject null.
        Preconditions.checkArgument(columnFunctions.containsKey(column),
            "This transfer for table \"%s\" does not contain function for column \"%s\".", //$NON-NLS-1$
            this.targetTable,
            column);
        columnFunctions.put(column, function);
    }

    @Override
    public SqlExpression getColumnExpression(IDbColumn column)
    {
        Preconditions.checkNotNull(column, "column must not be null"); //$NON-NLS-1$
        // Membership is checked against the function map, so a known column without a SQL form
        // yields null here rather than an error.
        Preconditions.checkArgument(columnFunctions.containsKey(column),
            "This transfer for table \"%s\" does not contain expression for column \"%s\".", //$NON-NLS-1$
            this.targetTable,
            column);
        return columnExpressions.get(column);
    }

    @Override
    public void setColumnSqlExpression(IDbColumn column, SqlExpression expression)
    {
        Preconditions.checkNotNull(column, "column must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(columnFunctions.containsKey(column),
            "This transfer for table \"%s\" does not contain column \"%s\".", //$NON-NLS-1$
            this.targetTable,
            column);
        columnExpressions.put(column, expression);
    }

    @Override
    public void addColumn(IDbColumn column, SourceExpression function)
    {
        Preconditions.checkNotNull(column, "column must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(function, "function must not be null"); //$NON-NLS-1$

        // Adding a column that is already present replaces its function and keeps any SQL
        // expression already stored for it.
        columnFunctions.put(column, function);
    }

    @Override
    public void removeColumn(IDbColumn column)
    {
        Preconditions.checkNotNull(column, "column must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(columnFunctions.containsKey(column),
            "This transfer for table \"%s\" does not contain column \"%s\".", //$NON-NLS-1$
            this.targetTable,
            column);
        // Both maps are cleared for the column so the expression map never keeps a key absent from
        // the function map.
        columnFunctions.remove(column);
        columnExpressions.remove(column);
    }
}
