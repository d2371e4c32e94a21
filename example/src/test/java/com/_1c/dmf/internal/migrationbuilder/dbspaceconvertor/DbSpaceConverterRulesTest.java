/*
 * Tests the rules the db space converter rests on, over tables built on a fresh space. The
 * validator reports, per table, data changes and column or index changes on tables that exist on
 * both sides. The names map gives every object a name before and after commit, with suffixes where
 * an object exists on one side only. A full conversion must order its rename operations so that no
 * rename takes a name still in use.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.migrationbuilder.example.H2Database;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;

/** Rules the converter rests on: validation, names before and after commit, commit rename order. */
class DbSpaceConverterRulesTest {

    private static final SqlType INTEGER = SqlType.type("INTEGER");
    private static final ColumnDefinition NOT_NULL = new ColumnDefinition(INTEGER, false, false);
    /**
     * Every column a test update fills gets this constant 1.
     */
    private static final SqlExpression ONE = SqlExpressions.constant(INTEGER, 1);

    private final IDbObjectFactory factory = new DbObjectFactory();
    private final IDbSpace space = factory.createDbSpace();

    private IDbTable table(DbPosition position, String name, String... columns) {
        IDbTable table = space.addTable(position, factory.createDbTable(SqlIdentifier.name(name), false));
        for (String column : columns) {
            table.addColumn(position, factory.createDbColumn(SqlIdentifier.name(column), NOT_NULL));
        }
        return table;
    }

    /** A table kept by the migration under the new name, with its columns on both sides. */
    private IDbTable renamed(String sourceName, String targetName, String... columns) {
        // Each column reuses its source projection on the target, so its definition is the same on
        // both sides.
        IDbTable table = table(SOURCE, sourceName, columns);
        table.addProjection(TARGET, factory.createDbTable(SqlIdentifier.name(targetName), false));
        for (IDbColumn column : table.getColumns()) {
            column.addProjection(TARGET, column.onSource());
        }
        return table;
    }

    /**
     * The same name on both sides, with no rename.
     */
    private IDbTable kept(String name, String... columns) {
        return renamed(name, name, columns);
    }

    /**
     * One column C with one definition on the source and another on the target; the computed flag
     * is set on the target only.
     */
    private IDbColumn changed(IDbTable table, ColumnDefinition before, ColumnDefinition after, boolean computed) {
        IDbColumn column = table.addColumn(SOURCE, factory.createDbColumn(SqlIdentifier.name("C"), before));
        column.addProjection(TARGET, factory.createDbColumn(SqlIdentifier.name("C"), after, computed));
        return column;
    }

    /**
     * A target-only column, the kind a migration adds to a kept table.
     */
    private IDbColumn added(IDbTable table, String name) {
        return table.addColumn(TARGET, factory.createDbColumn(SqlIdentifier.name(name), NOT_NULL));
    }

    /**
     * Builds an index projection with the clustered flag and columns, then attaches it to the
     * table on the given side.
     */
    private IDbIndex index(IDbTable table, DbPosition position, String name, boolean clustered, IDbColumn... columns) {
        IDbIndexProjection index = factory.createDbIndex(SqlIdentifier.name(name));
        index.setClustered(clustered);
        index.addAll(List.of(columns));
        return table.addIndex(position, index);
    }

    /**
     * A transfer that reads from and writes to the same table, setting each listed column to 1.
     */
    private IDbTransfer update(IDbTable table, IDbColumn... columns) {
        DbTableReference reference = new DbTableReference(SOURCE, table);
        DbTransfer transfer = (DbTransfer) space.addTransfer(table);
        transfer.setSqlRowSource(reference);
        transfer.setIntraTable(reference);
        for (IDbColumn column : columns) {
            transfer.addColumn(column, SourceExpressions.sql(ONE));
            transfer.setColumnSqlExpression(column, ONE);
        }
        return transfer;
    }

    /**
     * Turns the results into a table-to-messages map, so a test can compare everything in one
     * assertion; toMap throws if a table is reported twice.
     */
    private Map<IDbTable, List<String>> validate() {
        return new DbSpaceValidator().validate(space).stream().collect(Collectors.toMap(
            IDbSpaceValidator.TableValidationResult::getDbTable,
            IDbSpaceValidator.TableValidationResult::getValidationMessages));
    }

    /**
     * The object's string form is the failure message, so a failing case names the object.
     */
    private static void assertNames(NamesMap names, IDbObject<?> object, String before, String after) {
        assertEquals(List.of(before, after),
            List.of(names.beforeCommit(object).getName(), names.afterCommit(object).getName()), object.toString());
    }

    /**
     * A copy into a kept table, an update of an existing column and a filtered update are all
     * rejected. An unfiltered fill of a new column (E) and an untouched table (X) are absent from
     * the result.
     */
    @Test
    void validatorRejectsChangingTheDataOfExistingTables() {
        IDbTable copied = kept("C", "A");
        IDbTransfer copy = space.addTransfer(copied);
        copy.setSqlRowSource(new DbTableReference(SOURCE, copied));
        IDbTable updated = kept("U", "A");
        update(updated, updated.getColumns().get(0));
        IDbTable filtered = kept("F", "A");
        update(filtered, added(filtered, "N")).setFilter(SourceExpressions.booleanSql(SqlExpressions.eq(ONE, ONE)));
        IDbTable extended = kept("E", "A");
        update(extended, added(extended, "N"));
        kept("X", "A");

        List<String> modification = List.of("Data modification is not supported");
        assertEquals(Map.of(copied, modification, updated, modification, filtered, modification), validate());
    }

    /**
     * Each kind of column change has its own message. T5, whose only change is a default, is
     * absent, so a changed default passes.
     */
    @Test
    void validatorRejectsChangedColumnsOfExistingTables() {
        ColumnDefinition text = new ColumnDefinition(SqlType.type("VARCHAR", 10), false, false);
        IDbTable type = kept("T1");
        changed(type, NOT_NULL, text, false);
        IDbTable nullability = kept("T2");
        changed(nullability, NOT_NULL, NOT_NULL.withNullable(true), false);
        IDbTable key = kept("T3");
        changed(key, NOT_NULL, new ColumnDefinition(INTEGER, false, true), false);
        IDbTable computed = kept("T4");
        changed(computed, NOT_NULL, NOT_NULL, true);
        IDbTable withDefault = kept("T5");
        changed(withDefault, NOT_NULL, NOT_NULL.withDefault(ONE), false);

        assertEquals(Map.of(
            type, List.of("Change column type is not supported"),
            nullability, List.of("Change column nullability is not supported"),
            key, List.of("Change primary key is not supported"),
            computed, List.of("Change computable column is not supported")), validate());
    }

    /**
     * K has a key column and also gets a clustered index, and the validator counts two clustered
     * indexes. K1 has the key alone and passes. An index moved to other columns is rejected, while
     * a moved clustered index (CL) and an index renamed over the same columns (R) are not
     * reported.
     */
    @Test
    void validatorAllowsOneClusteredKeyAndRejectsChangedNonClusteredIndexes() {
        ColumnDefinition key = new ColumnDefinition(INTEGER, false, true);
        IDbTable twoKeys = kept("K");
        IDbColumn keyColumn = changed(twoKeys, key, key, false);
        index(twoKeys, TARGET, "CI", true, keyColumn);
        IDbTable oneKey = kept("K1");
        changed(oneKey, key, key, false);
        IDbTable indexChanged = kept("I", "A", "B");
        IDbIndex index = index(indexChanged, SOURCE, "IX", false, indexChanged.getColumns().get(0));
        IDbIndexProjection moved = factory.createDbIndex(SqlIdentifier.name("IX2"));
        moved.add(indexChanged.getColumns().get(1));
        index.addProjection(TARGET, moved);
        IDbTable clusteredChanged = kept("CL", "A", "B");
        IDbIndex clustered = index(clusteredChanged, SOURCE, "CI", true, clusteredChanged.getColumns().get(0));
        IDbIndexProjection movedClustered = factory.createDbIndex(SqlIdentifier.name("CI"));
        movedClustered.setClustered(true);
        movedClustered.add(clusteredChanged.getColumns().get(1));
        clustered.addProjection(TARGET, movedClustered);
        IDbTable renamedIndex = kept("R", "A");
        IDbIndex same = index(renamedIndex, SOURCE, "IX", false, renamedIndex.getColumns().get(0));
        IDbIndexProjection sameColumns = factory.createDbIndex(SqlIdentifier.name("IX_NEW"));
        sameColumns.add(renamedIndex.getColumns().get(0));
        same.addProjection(TARGET, sameColumns);

        assertEquals(Map.of(
            twoKeys, List.of("Table contains more than one clustered index"),
            indexChanged, List.of("Changes indexes is not supported")), validate());
    }

    /**
     * An object missing on the target gets _OO after commit, and one missing on the source gets
     * _NO before commit. Temporary objects and the columns inside created or removed tables keep
     * their names on both sides. A renamed table gets its old name before commit and its new name
     * after.
     */
    @Test
    void namesMapSuffixesObjectsMissingOnOneSideExceptTemporaryOnes() {
        IDbTable kept = kept("T", "K");
        IDbColumn dropped = kept.addColumn(SOURCE, factory.createDbColumn(SqlIdentifier.name("D"), NOT_NULL));
        IDbColumn added = added(kept, "N");
        IDbColumn temporary = kept.addTemporaryColumn(factory.createDbColumn(SqlIdentifier.name("TMP"), NOT_NULL));
        IDbTable created = table(TARGET, "NT", "X");
        IDbTable removed = table(SOURCE, "OT", "Y");
        IDbTable temporaryTable = space.addTemporaryTable(factory.createDbTable(SqlIdentifier.name("TT"), false));
        IDbTable renamedTable = renamed("R1", "R2");

        NamesMap names = new NamesMapFactory(false).createNamesMap(space);

        assertNames(names, kept, "T", "T");
        assertNames(names, kept.getColumns().get(0), "K", "K");
        assertNames(names, dropped, "D", "D_OO");
        assertNames(names, added, "N_NO", "N");
        assertNames(names, temporary, "TMP", "TMP");
        assertNames(names, created, "NT_NO", "NT");
        assertNames(names, created.getColumns().get(0), "X", "X");
        assertNames(names, removed, "OT", "OT_OO");
        assertNames(names, removed.getColumns().get(0), "Y", "Y");
        assertNames(names, temporaryTable, "TT", "TT");
        assertNames(names, renamedTable, "R1", "R2");
    }

    /**
     * Indexes of created and removed tables get suffixes only in global mode (true). In a kept
     * table, the added IX takes IX_NO before commit while the existing source index IX_NO keeps
     * that same name, and the dropped IX_D becomes IX_D_OO.
     */
    @Test
    void indexNamesAreSuffixedPerTableOrGloballyAndASourceIndexKeepsANameATargetIndexTakes() {
        IDbTable created = table(TARGET, "NT", "X");
        IDbIndex createdIndex = index(created, TARGET, "IX_NEW", false, created.getColumns().get(0));
        IDbTable removed = table(SOURCE, "OT", "Y");
        IDbIndex removedIndex = index(removed, SOURCE, "IX_OLD", false, removed.getColumns().get(0));
        IDbTable kept = kept("T", "K");
        IDbColumn k = kept.getColumns().get(0);
        IDbIndex addedIndex = index(kept, TARGET, "IX", false, k);
        IDbIndex clashing = index(kept, SOURCE, "IX_NO", false, k);
        IDbIndex droppedIndex = index(kept, SOURCE, "IX_D", false, k);

        NamesMap perTable = new NamesMapFactory(false).createNamesMap(space);
        NamesMap global = new NamesMapFactory(true).createNamesMap(space);

        assertNames(perTable, createdIndex, "IX_NEW", "IX_NEW");
        assertNames(perTable, removedIndex, "IX_OLD", "IX_OLD");
        assertNames(global, createdIndex, "IX_NEW_NO", "IX_NEW");
        assertNames(global, removedIndex, "IX_OLD", "IX_OLD_OO");
        for (NamesMap names : List.of(perTable, global)) {
            assertNames(names, addedIndex, "IX_NO", "IX");
            assertNames(names, clashing, "IX_NO", "IX_NO");
            assertNames(names, droppedIndex, "IX_D", "IX_D_OO");
        }
    }

    @Test
    void commitRenamesFreeANameBeforeItIsTakenAndBreakACycleThroughATemporaryName() {
        // A chain (A to B, B to C), a table swap (P and Q) and a column swap (X and Y) under kept
        // table T.
        renamed("A", "B");
        renamed("B", "C");
        renamed("P", "Q");
        renamed("Q", "P");
        IDbTable table = kept("T", "X", "Y");
        IDbColumn x = table.getColumns().get(0);
        IDbColumn y = table.getColumns().get(1);
        x.deleteProjection(TARGET);
        x.addProjection(TARGET, factory.createDbColumn(SqlIdentifier.name("Y"), NOT_NULL));
        y.deleteProjection(TARGET);
        y.addProjection(TARGET, factory.createDbColumn(SqlIdentifier.name("X"), NOT_NULL));

        // The source processor leaves every source as it is, so only the space decides the commit.
        List<Commit.RenameOperation> renames = new DbSpaceConverter(new DbSpaceValidator(), new NamesMapFactory(false),
            connection -> source -> source, new H2Database().sqlDataSource())
            .convertToMigrationModel(space).getResult().getCommit().getRenameOperations();

        Set<String> tables = new HashSet<>(Set.of("A", "B", "P", "Q", "T"));
        Set<String> columnNames = new HashSet<>(Set.of("X", "Y"));
        // Replays the renames against the names in use: each old name must be present and each new
        // name free at that moment.
        for (Commit.RenameOperation rename : renames) {
            // A rename without a parent name is a table rename; one with a parent renames a
            // column.
            Set<String> names = rename.getParentName() == null ? tables : columnNames;
            assertTrue(names.remove(rename.getOldName().getName()), "missing " + rename + " in " + renames);
            assertTrue(names.add(rename.getNewName().getName()), "taken " + rename + " in " + renames);
        }
        assertEquals(Set.of("B", "C", "P", "Q", "T"), tables);
        assertEquals(Set.of("X", "Y"), columnNames);
        // Each swap needs one temporary name. The chain needs none, since B can be renamed to C
        // before A takes B.
        assertEquals(2, renames.stream().filter(r -> r.getNewName().getName().startsWith("__tempName")).count());
    }
}
