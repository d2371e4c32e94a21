/*
 * Value returned by a model-to-database mapping for one entity: the physical table name and
 * whether the table is local.
 */
package com._1c.dmf.migrationbuilder.mapping;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * Describes one physical table.
 */
public class TableDescription {
    private final SqlIdentifier name;
    /**
     * A local table gets its own view name suffix in the converted model.
     */
    private final boolean local;

    public TableDescription(SqlIdentifier name, boolean local) {
        Preconditions.checkNotNull(name, "name must not be null");
        this.name = name;
        this.local = local;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public boolean isLocal() {
        return local;
    }
}
