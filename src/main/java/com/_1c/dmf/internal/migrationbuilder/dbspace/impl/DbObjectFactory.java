/*
 * Default factory of the db space and its projections: an empty DbSpace, DbTableProjection,
 * DbColumnProjection and an empty DbIndexProjection.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;

/**
 * Default implementation of {@link IDbObjectFactory}.
 */
public class DbObjectFactory implements IDbObjectFactory {

    @Override
    public IDbSpace createDbSpace() {
        // Each call builds a new DbSpace, so two callers never get the same space object.
        return new DbSpace();
    }

    @Override
    public IDbTableProjection createDbTable(SqlIdentifier name, boolean local) {
        // DbTableProjection rejects a null name with a NullPointerException from
        // Preconditions.checkNotNull.
        return new DbTableProjection(name, local);
    }

    @Override
    public IDbColumnProjection createDbColumn(SqlIdentifier name, ColumnDefinition columnDefinition) {
        // Passes computed as false, so both overloads end in the same constructor, which rejects a
        // null name or definition.
        return createDbColumn(name, columnDefinition, false);
    }

    @Override
    public IDbColumnProjection createDbColumn(SqlIdentifier name, ColumnDefinition columnDefinition,
            boolean computed) {
        // DbColumnProjection compares by name, definition and computed flag, so two calls with
        // equal arguments return distinct but equal projections.
        return new DbColumnProjection(name, columnDefinition, computed);
    }

    @Override
    public IDbIndexProjection createDbIndex(SqlIdentifier name) {
        return new DbIndexProjection(name);
    }
}
