/*
 * Mutable index description for one position: a fixed name, unique and clustered flags, and an
 * ordered column list that grows through add and addAll and can be rewritten in place. Equality
 * requires both an equal name and equalsExceptNames. Two indexes that differ only by name are
 * therefore equal except for names, but not equal. The hash covers the same name, flags and
 * columns.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import java8.util.function.UnaryOperator;

public class DbIndexProjection implements IDbIndexProjection {
    private final SqlIdentifier name;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean unique = false;
    private boolean clustered = false;
    /**
     * Order matters: equality and the hash compare columns by position.
     */
    private final List<IDbColumn> columns = Lists.newArrayList();

    public DbIndexProjection(SqlIdentifier name) {
        Preconditions.checkNotNull(name, "name must not be null");
        this.name = name;
    }

    @Override
    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public List<IDbColumn> getColumns() {
        // Returns a snapshot copy, so later changes to this index do not show up in a list that
        // was already returned.
        return ImmutableList.copyOf(columns);
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    @Override
    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    @Override
    public void addAll(Collection<IDbColumn> columns) {
        Preconditions.checkNotNull(columns, "columns must not be null");
        this.columns.addAll(columns);
    }

    @Override
    public void add(IDbColumn column) {
        Preconditions.checkNotNull(column, "column must not be null");
        columns.add(column);
    }

    @Override
    public void replaceAllColumns(UnaryOperator<IDbColumn> update) {
        // Replaces each element with the result of update, keeping the list's size and positions.
        java8.util.Lists.replaceAll(columns, update);
    }

    @Override
    public boolean equalsExceptNames(@Nullable IDbIndexProjection that) {
        // A null argument gives false. Otherwise it compares both flags and then the column lists
        // element by element in order, ignoring the name. [a, b] and [b, a] therefore differ.
        return that != null &&
                this.unique == that.isUnique() &&
                this.clustered == that.isClustered() &&
                this.columns.equals(that.getColumns());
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

        if (!(o instanceof DbIndexProjection))
        {
            return false;
        }

        DbIndexProjection that = (DbIndexProjection) o;

        // Name first, then the same checks as equalsExceptNames, so equal objects always agree on
        // every field that hashCode uses.
        return this.name.equals(that.name) &&
                this.equalsExceptNames(that);
    }

    @Override
    public int hashCode() {
        // Combines name, flags and columns with factor 31. Since all four are mutable except the
        // name, an index should not be changed while it sits in a hash-based collection.
        int result = name.hashCode();
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + (clustered ? 1 : 0);
        result = 31 * result + columns.hashCode();
        return result;
    }
}
