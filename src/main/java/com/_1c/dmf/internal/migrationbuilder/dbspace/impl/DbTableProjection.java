/*
 * Immutable table description for one position: a name and the local flag. It prints as its name,
 * so a DbTable prints as, for example, "T(SOURCE), T(TARGET)".
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

public class DbTableProjection implements IDbTableProjection {
    private final SqlIdentifier name;
    private final boolean local;

    public DbTableProjection(SqlIdentifier name, boolean local) {
        Preconditions.checkNotNull(name, "name must not be null");
        this.name = name;
        this.local = local;
    }

    @Override
    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    @Override
    public String toString() {
        return getName().toString();
    }
}
