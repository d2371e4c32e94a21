/*
 * SQL expression that refers to a column of the db space through a table reference. Two
 * expressions are equal when both the reference and the column are; the reference and the column
 * themselves compare by identity.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;

/**
 * {@link com._1c.dmf.sql.SqlExpression} implementation for a column of an existing DB table.
 */
public class DbColumnExpression extends SqlExpression {

    private final DbTableReference tableReference;

    private final IDbColumn dbColumn;

    public DbColumnExpression(DbTableReference tableReference, IDbColumn dbColumn) {
        Preconditions.checkNotNull(tableReference, "tableReference must not be null");
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");
        this.tableReference = tableReference;
        this.dbColumn = dbColumn;
    }

    /**
     * @return the reference to the column's table
     */
    public DbTableReference getTableReference() {
        return tableReference;
    }

    /**
     * @return the DB column
     */
    public IDbColumn getDbColumn() {
        return dbColumn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DbColumnExpression that = (DbColumnExpression) o;

        return tableReference.equals(that.tableReference) && dbColumn.equals(that.dbColumn);
    }

    @Override
    public int hashCode() {
        int result = tableReference.hashCode();
        result = 31 * result + dbColumn.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "dbColumnExpression(" + tableReference + ", " + dbColumn + ")";
    }
}
