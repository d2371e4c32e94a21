/*
 * Contract for the whole migration db space: it registers tables per position or as temporary, and
 * also registers controls and transfers. It looks tables up by position and name, groups tables
 * per position, and merges source and target tables given as pairs. Each transfer is tied to one
 * table, and getTransfers can filter by that table.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.migration.ResultMapping;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;

import java.util.Collection;

public interface IDbSpace {
    Collection<IDbTable> getTables();
    Collection<IDbTable> getTemporaryTables();
    Collection<IDbControl> getControls();
    Collection<IDbTransfer> getTransfers();
    Collection<IDbTransfer> getTransfers(IDbTable table);

    Collection<IDbTable> getTableGroup(DbPosition position, IDbTable table);
    IDbTable getTable(DbPosition position, SqlIdentifier tableName);
    IDbTable addTable(DbPosition position, IDbTableProjection table);
    IDbTable addTemporaryTable(IDbTableProjection table);
    IDbControl addControl(boolean critical, ControlStaticInfo controlStaticInfo, @Nullable ResultMapping resultMapping);
    IDbTransfer addTransfer(IDbTable table);
    void addTableGroup(DbPosition position, Collection<IDbTable> group);

    /**
     * Takes pairs collected into a MergingMap, where each pair links a source-side table to a
     * target-side table.
     */
    void merge(MergingMap<IDbTable, TableMergePair> tablesMergingMap);
    void remove(IDbTransfer transfer);

    void processSql(SpecialCloneSqlVisitor visitor);
}
