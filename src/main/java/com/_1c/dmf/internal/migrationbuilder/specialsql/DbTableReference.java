/*
 * Pairs an existing database table with its position so it can act as a SQL table source inside
 * SQL trees built on TableSource; both values are required and never change after construction.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;

/**
 * {@link com._1c.dmf.sql.TableSource} implementation for an existing DB table.
 */
public class DbTableReference extends TableSource {

    private final DbPosition position;

    private final IDbTable dbTable;

    /**
     * Both arguments are checked before assignment, so a reference never holds a null position or
     * table.
     */
    public DbTableReference(DbPosition position, IDbTable dbTable) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        this.position = position;
        this.dbTable = dbTable;
    }

    /**
     * @return the table's position
     */
    public DbPosition getPosition() {
        return position;
    }

    /**
     * @return the DB table
     */
    public IDbTable getDbTable() {
        return dbTable;
    }

    @Override
    public String toString() {
        return "dbTableReference(" + position + ", " + dbTable + ")";
    }
}
