/*
 * Column as seen in a single position: its name, a column definition that can be replaced (when it
 * is read from the live database or rewritten by an SQL visitor), and whether it is computed.
 * Implementations compare by value, since merging conditions compare projections with equals.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.operators.ColumnDefinition;

public interface IDbColumnProjection extends IDbObjectProjection {
    ColumnDefinition getColumnDefinition();

    void setColumnDefinition(ColumnDefinition columnDefinition);

    boolean isComputed();
}
