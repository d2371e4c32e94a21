/*
 * Table object in the db space whose projections are IDbTableProjection. It owns column and index
 * objects, adds them for a given position or as temporary columns, and removes them as whole
 * objects.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;

public interface IDbTable extends IDbObject<IDbTableProjection> {
    List<IDbColumn> getColumns();
    List<IDbIndex> getIndexes();

    IDbColumn addColumn(DbPosition position, IDbColumnProjection column);
    IDbColumn addTemporaryColumn(IDbColumnProjection column);
    IDbColumn getColumn(DbPosition position, SqlIdentifier columnName);
    void removeColumn(IDbColumn dbColumn);

    IDbIndex addIndex(DbPosition position, IDbIndexProjection index);
    void removeIndex(IDbIndex dbIndex);
}
