/*
 * Describes a transfer of rows into one target table: where the rows come from, an optional row
 * filter, and for each target column the expression that fills it. The row source, the filter and
 * each column value can each be held as a model-level Source expression or as an SQL form.
 * hasSqlRowSource, hasFilterSqlExpression and hasSqlExpression report whether the SQL form is
 * present. The column set returned by getColumns is the set of target columns registered through
 * addColumn and dropped through removeColumn.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;

import java.util.Set;

public interface IDbTransfer {
    IDbTable getTargetTable();
    boolean isIntraTable();

    @Nullable
    DbTableReference getUpdateTableReference();
    @Nullable
    Source getRowSource();
    boolean hasSqlRowSource();
    TableSource getSqlRowSource();
    void setRowSource(Source rowSource);
    void setSqlRowSource(TableSource sqlRowSource);

    Set<IDbColumn> getColumns();
    boolean isFiltered();
    boolean hasFilterSqlExpression();

    @Nullable
    BooleanSourceExpression getFilter();
    void setFilter(BooleanSourceExpression filterFunction);
    @Nullable
    SqlExpression getFilterExpression();
    void setFilterExpression(SqlExpression filterExpression);

    boolean hasSqlExpression(IDbColumn targetColumn);
    SourceExpression getColumnFunction(IDbColumn targetColumn);
    void setColumnSourceExpression(IDbColumn targetColumn, SourceExpression columnFunction);
    SqlExpression getColumnExpression(IDbColumn targetColumn);
    void setColumnSqlExpression(IDbColumn targetColumn, SqlExpression sqlExpression);
    void addColumn(IDbColumn targetColumn, SourceExpression columnFunction);
    void removeColumn(IDbColumn targetColumn);
}
