/*
 * Checks the changes model mapping, typed on strings, over tables built in a db space. It covers
 * entity-to-table lookups on each side, column-to-attribute and service-kind lookups, source
 * separator registration, and temporary tables tied to row sources. The tests expect
 * IllegalArgumentException both for lookups of objects that were never mapped and for mapping an
 * object a second time.
 */
package com._1c.dmf.internal.migrationbuilder;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationSeparationService.SeparatorColumnDescription;
import com._1c.dmf.migrationbuilder.mapping.ColumnIdInModel;
import com._1c.dmf.model.ServiceKind;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;

/** Lookups of the changes model mapping and the errors for objects it does not map. */
class ChangesModelMappingTest {

    /**
     * An INTEGER definition with both flags off, shared by every column the helper creates.
     */
    private static final ColumnDefinition INTEGER = new ColumnDefinition(SqlType.type("INTEGER"), false, false);

    private final IDbObjectFactory factory = new DbObjectFactory();
    private final IDbSpace space = factory.createDbSpace();
    /**
     * JUnit makes a new test instance for each method, so mappings made in one test never reach
     * another.
     */
    private final ChangesModelMapping<String, String, String, String, String> mapping = new ChangesModelMapping<>();

    /**
     * Adds a table on the given side, with integer columns in the listed order, so
     * getColumns().get(i) is the i-th name given.
     */
    private IDbTable table(DbPosition position, String name, String... columns) {
        IDbTable table = space.addTable(position, factory.createDbTable(SqlIdentifier.name(name), false));
        for (String column : columns) {
            table.addColumn(position, factory.createDbColumn(SqlIdentifier.name(column), INTEGER));
        }
        return table;
    }

    @Test
    void entitiesTablesAndColumnsAreFoundBothWaysAndUnmappedOnesAreErrors() {
        IDbTable kept = table(SOURCE, "T", "A", "ID");
        // With a target projection one table object exists on both sides, so it can carry a source
        // entity and a target entity at once.
        kept.addProjection(TARGET, factory.createDbTable(SqlIdentifier.name("T"), false));
        IDbTable dropped = table(SOURCE, "O");
        IDbColumn a = kept.getColumns().get(0);
        IDbColumn id = kept.getColumns().get(1);
        ColumnIdInModel<String, String> number = new ColumnIdInModel<>("Number", "number");
        ColumnIdInModel<String, String> key = new ColumnIdInModel<>(ServiceKind.ID, "id");
        mapping.entityMapTo(SOURCE, "Doc", kept);
        mapping.entityMapTo(TARGET, "Document", kept);
        mapping.entityMapTo(SOURCE, "Old", dropped);
        mapping.mapColumn(kept, a, number);
        mapping.mapColumn(kept, id, key);

        assertSame(kept, mapping.getTableByEntity(SOURCE, "Doc"));
        assertSame(kept, mapping.getTableByEntity(TARGET, "Document"));
        // When a table has entities on both sides, the reverse lookup gives the target entity,
        // Document.
        assertEquals("Document", mapping.getEntityByTable(kept));
        // Dropped has only a source entity, so the reverse lookup falls back to it.
        assertEquals("Old", mapping.getEntityByTable(dropped));
        // Old is mapped on the source side only, so a target lookup fails.
        assertThrows(IllegalArgumentException.class, () -> mapping.getTableByEntity(TARGET, "Old"));
        // A table that already has an entity on a side cannot take a second entity there.
        assertThrows(IllegalArgumentException.class, () -> mapping.entityMapTo(SOURCE, "Other", kept));

        assertSame(a, mapping.getColumn(kept, number));
        assertSame(id, mapping.getColumn(kept, key));
        // No column of dropped was mapped, so any column id lookup on it fails.
        assertThrows(IllegalArgumentException.class, () -> mapping.getColumn(dropped, number));
        assertEquals("Number", mapping.getAttributeForColumn(a));
        assertEquals(ServiceKind.ID, mapping.getServiceKindForColumn(id));
        // The two lookups are exclusive: the ID column has a service kind but no attribute, and A
        // has an attribute but no service kind.
        assertThrows(IllegalArgumentException.class, () -> mapping.getAttributeForColumn(id));
        assertThrows(IllegalArgumentException.class, () -> mapping.getServiceKindForColumn(a));
    }

    @Test
    void sourceSeparatorMustKeepTheColumnIdAndIsReportedUnderItsSourceName() {
        // AREA_OLD on the source becomes AREA on the target; the separator must still be reported
        // under the source name.
        IDbTable table = table(SOURCE, "T", "AREA_OLD", "B");
        table.addProjection(TARGET, factory.createDbTable(SqlIdentifier.name("T"), false));
        IDbColumn area = table.getColumns().get(0);
        area.addProjection(TARGET, factory.createDbColumn(SqlIdentifier.name("AREA"), INTEGER));
        IDbColumn b = table.getColumns().get(1);
        UUID separator = UUID.randomUUID();
        mapping.mapColumn(table, area, new ColumnIdInModel<>("Area", "area"));

        // The column id given with the separator must match the one the column was mapped with
        // ("area"); "other" is rejected.
        assertThrows(IllegalArgumentException.class, () -> mapping.mapSourceSeparator(table, area, separator, "other"));
        mapping.mapSourceSeparator(table, area, separator, "area");

        // The description holds the separator id, the column id and the column's source-side name
        // AREA_OLD, not the target name AREA.
        assertEquals(List.of(new SeparatorColumnDescription<>(separator, "area", SqlIdentifier.name("AREA_OLD"))),
            mapping.getSourceSeparationInfo(table));
        assertTrue(mapping.isSourceSeparator(area));
        assertEquals(separator, mapping.getSourceSeparatorIdForColumn(area));
        // B was never registered as a separator, so its id lookup fails.
        assertThrows(IllegalArgumentException.class, () -> mapping.getSourceSeparatorIdForColumn(b));
    }

    @Test
    void rowSourcesAreMappedOnceAndOnlyForColumnsNotMappedOtherwise() {
        // A temporary table sits outside both sides, and its columns are added as temporary
        // columns.
        IDbTable temporary = space.addTemporaryTable(factory.createDbTable(SqlIdentifier.name("TT"), false));
        IDbColumn fromRows = temporary.addTemporaryColumn(factory.createDbColumn(SqlIdentifier.name("C"), INTEGER));
        IDbColumn mapped = temporary.addTemporaryColumn(factory.createDbColumn(SqlIdentifier.name("D"), INTEGER));
        mapping.mapTableToRowSource(temporary, "rows");
        // C is tied to a row source expression and id, while D is mapped as an ordinary model
        // column.
        mapping.mapColumnToRowSource(fromRows, "rows.c", "c");
        mapping.mapColumn(temporary, mapped, new ColumnIdInModel<>("D", "d"));
        mapping.mapNamedSource("Temp", temporary);

        assertEquals("rows", mapping.getRowSourceForTemporaryTable(temporary));
        // A temporary table maps to one row source only; a second row source is rejected.
        assertThrows(IllegalArgumentException.class, () -> mapping.mapTableToRowSource(temporary, "again"));
        assertEquals("rows.c", mapping.getSourceColumnExpression(fromRows));
        assertEquals("c", mapping.getColumnIdInMapping(fromRows));
        // Remapping C fails, and so does mapping D, which is already mapped as a model column; D
        // also has no source column expression.
        assertThrows(IllegalArgumentException.class, () -> mapping.mapColumnToRowSource(fromRows, "rows.x", "c"));
        assertThrows(IllegalArgumentException.class, () -> mapping.mapColumnToRowSource(mapped, "rows.d", "d"));
        assertThrows(IllegalArgumentException.class, () -> mapping.getSourceColumnExpression(mapped));
        // The check goes by the name given to mapNamedSource, Temp, not by the table's own name
        // TT.
        assertTrue(mapping.isTemporaryRowSourceMapped("Temp"));
        assertFalse(mapping.isTemporaryRowSourceMapped("TT"));
        assertEquals("Temp", mapping.getNameForTemporaryTable(temporary));
    }
}
