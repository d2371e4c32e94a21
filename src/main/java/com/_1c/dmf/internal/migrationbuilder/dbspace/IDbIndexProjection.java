/*
 * Contract for one index as seen in a single position: an ordered list of columns with unique and
 * clustered flags, where equalsExceptNames compares everything except the name.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import java.util.Collection;
import java.util.List;

import java8.util.function.UnaryOperator;

public interface IDbIndexProjection extends IDbObjectProjection {
    List<IDbColumn> getColumns();

    boolean isUnique();

    boolean isClustered();

    void setUnique(boolean unique);

    void setClustered(boolean clustered);

    void addAll(Collection<IDbColumn> columns);

    void add(IDbColumn column);

    void replaceAllColumns(UnaryOperator<IDbColumn> update);

    boolean equalsExceptNames(IDbIndexProjection that);
}
