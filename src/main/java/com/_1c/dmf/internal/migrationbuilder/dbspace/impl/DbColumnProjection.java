/*
 * Column description for one position: a fixed name and computed flag, and a column definition
 * that can be replaced later. Equality and the hash cover all three, so merging conditions can
 * compare projections with equals; since the definition is mutable, a projection should not be
 * changed while it sits in a hash-based collection. It prints as its name.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.base.Preconditions;

public class DbColumnProjection implements IDbColumnProjection {
    private final SqlIdentifier name;
    private ColumnDefinition columnDefinition;
    private final boolean computed;

    public DbColumnProjection(SqlIdentifier name, ColumnDefinition columnDefinition, boolean computed) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(columnDefinition, "columnDefinition must not be null");
        this.name = name;
        this.columnDefinition = columnDefinition;
        this.computed = computed;
    }

    @Override
    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    @Override
    public void setColumnDefinition(ColumnDefinition columnDefinition) {
        Preconditions.checkNotNull(columnDefinition, "columnDefinition must not be null");
        this.columnDefinition = columnDefinition;
    }

    @Override
    public boolean isComputed() {
        return computed;
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof DbColumnProjection))
        {
            return false;
        }

        DbColumnProjection that = (DbColumnProjection) o;

        return this.computed == that.computed &&
                this.name.equals(that.name) &&
                this.columnDefinition.equals(that.columnDefinition);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + columnDefinition.hashCode();
        result = 31 * result + (computed ? 1 : 0);
        return result;
    }
}
