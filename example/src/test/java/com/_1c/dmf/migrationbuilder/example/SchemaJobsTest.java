/*
 * Tests which schema objects a build creates, changes, renames and drops. It covers new tables
 * with their views, columns added to existing tables, drops and commit renames, indexes and
 * clustered-index changes, and a compatibility mode change. Most tests declare both models on a
 * fresh Setup; two start from Example.setup() and change or group entities in it. The expected
 * texts follow one naming scheme: new objects take the suffix _NO, objects to remove are renamed
 * to _OO at commit and dropped in the clear phase. Several tests build one setup for several
 * database types, whose results differ.
 */
package com._1c.dmf.migrationbuilder.example;

import static com._1c.dmf.migrationbuilder.example.ModelTexts.changedTableNames;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.newTableNames;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.textList;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.texts;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.migrationbuilder.IMigrationBuilder.ExtendedMigrationModel;
import com._1c.dmf.migrationbuilder.example.Expression.Attr;
import com._1c.dmf.migrationbuilder.example.Expression.Const;
import com._1c.dmf.migrationbuilder.example.RowSource.EntityRows;
import com._1c.dmf.model.migration.Commit.RenameOperation;
import com._1c.dmf.model.migration.DataTransfer.InDatabaseTransfer;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.SchemaCreation.NewTable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The tables, columns, views and indexes a migration creates or changes. */
class SchemaJobsTest {

    /**
     * Fixtures shared by the tests. X and Y are numbers and appear as INTEGER columns.
     */
    private static final Entity CUSTOMER = new Entity("CUSTOMER");
    private static final Entity PRODUCT = new Entity("PRODUCT");
    private static final Entity NOTE = new Entity("NOTE");
    private static final Entity ACTIVE_CUSTOMER = new Entity("ACTIVE_CUSTOMER");
    private static final Attribute NAME = Attribute.string("NAME", 50);
    private static final Attribute NICK = Attribute.string("NICK", 20);
    private static final Attribute STATUS = Attribute.string("STATUS", 1);
    private static final Attribute X = Attribute.number("X");
    private static final Attribute Y = Attribute.number("Y");

    @Test
    void newEntityBecomesANewTableFilledByAFilteredInsertSelectWithItsView() {
        // ACTIVE_CUSTOMER is mapped with the flag true; its view is the one expected to take the
        // suffix Z below.
        Setup setup = Example.setup();
        setup.targetMapping.table(ACTIVE_CUSTOMER, "ACTIVE_CUSTOMER", true);
        ExtendedMigrationModel<Entity> result = setup.build(DatabaseType.H2);
        MigrationModel model = result.getMigrationModel();

        // getOnlyElement fails unless there is exactly one new table, so this also checks that no
        // other entity is recreated on H2.
        NewTable table = getOnlyElement(model.getSchemaCreation().getNewTables());
        assertEquals("CREATE TABLE ACTIVE_CUSTOMER_NO (ID INTEGER NOT NULL, NAME CHARACTER VARYING(50) NOT NULL)"
                + " WITH UNIQUE CLUSTERED INDEX ACTIVE_CUSTOMER_ID_NO (ID)", table.toString());
        // The cast checks that the fill is an in-database INSERT ... SELECT, not a transfer with
        // server processing.
        InDatabaseTransfer transfer = (InDatabaseTransfer) getOnlyElement(model.getDataTransfer().getTableTransfers());
        assertEquals("ACTIVE_CUSTOMER_NO", transfer.getTargetTable().getName());
        assertEquals(Set.of("ID", "NAME"), texts(transfer.getColumns()));
        assertTrue(transfer.getSelect().toString().contains("CUSTOMER.NAME AS NAME"));
        // The WHERE clause comes from the row source that Example.setup() gives ACTIVE_CUSTOMER.
        assertTrue(transfer.getSelect().toString().endsWith(" FROM CUSTOMER WHERE CUSTOMER.ACTIVE = true"));
        // a local table's view gets the suffix Z, the other (the changed CUSTOMER) NG
        assertTrue(texts(model.getSchemaCreation().getViews()).contains("CREATE VIEW ACTIVE_CUSTOMERZ (ID, NAME) AS"
                + " SELECT ACTIVE_CUSTOMER_NO.ID AS ID, ACTIVE_CUSTOMER_NO.NAME AS NAME FROM ACTIVE_CUSTOMER_NO"));
        // Exactly two views are expected: one for the new entity and one for the changed CUSTOMER.
        assertEquals(Set.of("ACTIVE_CUSTOMERZ", "CUSTOMERNG"), model.getSchemaCreation().getViews().stream()
                .map(view -> view.getViewName().getName()).collect(Collectors.toSet()));
        assertTrue(texts(model.getCommit().getRenameOperations())
                .contains("RENAME TABLE ACTIVE_CUSTOMER_NO TO ACTIVE_CUSTOMER"));
        // The entity list returned with the model must include the new entity.
        assertTrue(result.getEntitiesInMigrationModel().contains(ACTIVE_CUSTOMER));
    }

    @Test
    void unchangedEntityIsLeftOutUnlessItsGroupHasAChangedTable() {
        // Without grouping, PRODUCT is unchanged and nothing in the model's text names it.
        ExtendedMigrationModel<Entity> alone = Example.setup().build(DatabaseType.H2);
        assertFalse(alone.getMigrationModel().toString().contains("PRODUCT"));
        assertFalse(alone.getEntitiesInMigrationModel().contains(PRODUCT));

        // Grouping PRODUCT with the changed CUSTOMER brings PRODUCT into the entity list.
        ExtendedMigrationModel<Entity> grouped = Example.setup().group(CUSTOMER, PRODUCT).build(DatabaseType.H2);
        assertTrue(grouped.getEntitiesInMigrationModel().contains(PRODUCT));
        // its view is the only line of the model that names it: no new table, transfer or deletion
        assertEquals(List.of("CREATE VIEW PRODUCTNG (ID, TITLE) AS SELECT PRODUCT.ID AS ID, PRODUCT.TITLE AS TITLE"
                + " FROM PRODUCT"), grouped.getMigrationModel().toString().lines()
                .filter(line -> line.contains("PRODUCT")).map(String::strip).collect(Collectors.toList()));
    }

    @Test
    void newAttributeIsAddedToTheExistingTableByUpdateOrByDefault() {
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME, X);
        setup.target.add(CUSTOMER, NAME, X, NICK, STATUS, Y);
        // NICK and Y are computed from existing columns, and STATUS is a constant. This splits the
        // new columns into ones filled by UPDATE and ones filled by default.
        setup.migrate(CUSTOMER, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME), X, new Attr(X),
                NICK, new Attr(NAME), STATUS, new Const("A"), Y, new Attr(X)));

        // MS SQL alters the table. The computed columns get DEFAULT NULL and are filled later,
        // while the constant becomes DEFAULT 'A'.
        MigrationModel msSql = setup.build(DatabaseType.MS_SQL_SERVER).getMigrationModel();
        assertEquals(Set.of(), newTableNames(msSql));
        assertEquals(Set.of("ALTER TABLE CUSTOMER ADD (NICK_NO CHARACTER VARYING(20) NOT NULL DEFAULT NULL,"
                + " STATUS_NO CHARACTER VARYING(1) NOT NULL DEFAULT 'A', Y_NO INTEGER NOT NULL DEFAULT NULL)"),
                texts(msSql.getSchemaCreation().getChangedTables()));
        // X is kept and Y, a copy of X, is a new column: the order of the assignments is not fixed
        String update = getOnlyElement(textList(msSql.getDataTransfer().getTableTransfers()));
        // The alternation accepts both orders of the two assignments. STATUS_NO is absent because
        // its default already fills it.
        assertTrue(update.matches("UPDATE CUSTOMER SET (NICK_NO = CUSTOMER.NAME, Y_NO = CUSTOMER.X"
                + "|Y_NO = CUSTOMER.X, NICK_NO = CUSTOMER.NAME) FROM CUSTOMER"), update);
        // Each new column takes its final name at commit.
        assertEquals(Set.of("RENAME COLUMN CUSTOMER.NICK_NO TO NICK", "RENAME COLUMN CUSTOMER.STATUS_NO TO STATUS",
                "RENAME COLUMN CUSTOMER.Y_NO TO Y"), texts(msSql.getCommit().getRenameOperations()));

        // H2 recreates the table. STATUS keeps DEFAULT 'A' in the new table, and Y gets no
        // default.
        MigrationModel h2 = setup.build(DatabaseType.H2).getMigrationModel();
        assertTrue(getOnlyElement(h2.getSchemaCreation().getNewTables()).toString()
                .endsWith(", STATUS CHARACTER VARYING(1) NOT NULL DEFAULT 'A', Y INTEGER NOT NULL)"));
        // STATUS is absent from the copied columns because its default fills it.
        assertEquals(Set.of("ID", "NAME", "X", "NICK", "Y"), texts(
                ((InDatabaseTransfer) getOnlyElement(h2.getDataTransfer().getTableTransfers())).getColumns()));

        // DBENG8's new table has no default, so the constant goes into the select as 'A' AS
        // STATUS.
        MigrationModel dbeng8 = setup.build(DatabaseType.DBENG8).getMigrationModel();
        assertTrue(getOnlyElement(dbeng8.getSchemaCreation().getNewTables()).toString()
                .endsWith(", STATUS CHARACTER VARYING(1) NOT NULL, Y INTEGER NOT NULL)"));
        assertTrue(getOnlyElement(dbeng8.getDataTransfer().getTableTransfers()).toString().contains("'A' AS STATUS"));
    }

    @Test
    void removedObjectsAreDroppedAndRenamedObjectsGetCommitRenamesWithCyclesSplit() {
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        // NOTE and CUSTOMER's NAME exist only in the source, so they are dropped.
        setup.source.add(CUSTOMER, X, Y, NAME).add(PRODUCT, NAME).add(NOTE, NICK);
        // The source index over NAME must go with its column.
        setup.sourceMapping.index(CUSTOMER, "C_NAME", false, false, "NAME");
        setup.target.add(CUSTOMER, X, Y).add(PRODUCT, NAME);
        // X is stored in column Y and Y in column X, which swaps the two names. PRODUCT is moved
        // to a table named GOODS.
        setup.targetMapping.column(CUSTOMER, X, "Y").column(CUSTOMER, Y, "X").table(PRODUCT, "GOODS", false);
        // The build runs on MS SQL, where CUSTOMER is kept and changed in place.
        MigrationModel model = setup.copy(CUSTOMER).copy(PRODUCT).build(DatabaseType.MS_SQL_SERVER).getMigrationModel();

        // Each dropped object is dropped under its _OO name, the name the commit gave it.
        assertEquals(Set.of("DROP TABLE NOTE_OO", "DROP TABLE PRODUCT_OO", "DROP INDEX CUSTOMER.C_NAME_OO",
                "DROP COLUMN CUSTOMER.NAME_OO"), texts(model.getClear().getDeletedObjects()));
        assertEquals(Set.of("GOODS_NO"), newTableNames(model));
        List<RenameOperation> renames = model.getCommit().getRenameOperations();
        assertTrue(texts(renames).containsAll(Set.of("RENAME TABLE NOTE TO NOTE_OO",
                "RENAME TABLE PRODUCT TO PRODUCT_OO", "RENAME TABLE GOODS_NO TO GOODS",
                "RENAME COLUMN CUSTOMER.NAME TO NAME_OO", "RENAME INDEX CUSTOMER.C_NAME TO C_NAME_OO")));

        // X and Y swap names: one goes to a temporary name first and comes back from it last
        List<String> swap = renames.stream()
                .filter(rename -> rename.getDbObjectType() == RenameOperation.DbObjectType.COLUMN
                        && !rename.getOldName().getName().equals("NAME"))
                .map(rename -> rename.getOldName() + ">" + rename.getNewName()).collect(Collectors.toList());
        // Swapping two names takes three renames, because one column must first move out of the
        // way.
        assertEquals(3, swap.size());
        // Which column moves first is not fixed, so it is read from the first rename. For example,
        // if the first rename is "X>__tempName…", then first is X, second is Y, and the temporary
        // name is the text after "X>".
        String first = swap.get(0).substring(0, 1);
        String second = first.equals("X") ? "Y" : "X";
        String temporary = swap.get(0).substring(2);
        // The temporary name is a fixed prefix followed by 32 hexadecimal digits.
        assertTrue(temporary.matches("__tempName[0-9a-f]{32}"), temporary);
        // The order is fixed: the first column vacates its name, the second takes it, and the
        // temporary one takes the second's name.
        assertEquals(List.of(first + ">" + temporary, second + ">" + first, temporary + ">" + second), swap);
    }

    @Test
    void indexesAreCreatedClusteredChangesCommittedAndNamedGloballyOnlyOnPostgresqlAndH2() {
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME, X);
        // The source index is unique but not clustered; the target version below is clustered.
        setup.sourceMapping.index(CUSTOMER, "C_ID", true, false, "ID");
        setup.target.add(CUSTOMER, NAME, X).add(PRODUCT, NAME);
        setup.targetMapping.index(CUSTOMER, "C_ID", true, true, "ID").index(CUSTOMER, "C_X", false, false, "X")
                .index(PRODUCT, "P_NAME", false, false, "NAME");
        // PRODUCT is new, so its index P_NAME is built on the new table PRODUCT_NO.
        setup.copy(CUSTOMER).migrate(PRODUCT, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME)));

        MigrationModel h2 = setup.build(DatabaseType.H2).getMigrationModel();
        // H2 gives every new index a _NO name, even the one on the new table.
        assertEquals(Set.of("CREATE UNIQUE INDEX C_ID_NO ON CUSTOMER (ID)", "CREATE INDEX C_X_NO ON CUSTOMER (X)",
                "CREATE INDEX P_NAME_NO ON PRODUCT_NO (NAME)"), texts(h2.getIndexCreation().getNewIndexes()));
        // The clustered change shows (none) because the source had no clustered index on CUSTOMER.
        assertEquals(List.of("CLUSTERED INDEX CHANGE: (none) => CREATE UNIQUE INDEX C_ID ON CUSTOMER (ID)"),
                textList(h2.getCommit().getChangedClusteredIndexes()));
        // The old C_ID moves to C_ID_OO before C_ID_NO takes the name C_ID.
        assertTrue(texts(h2.getCommit().getRenameOperations()).containsAll(Set.of(
                "RENAME INDEX CUSTOMER.C_ID TO C_ID_OO", "RENAME INDEX CUSTOMER.C_ID_NO TO C_ID",
                "RENAME INDEX PRODUCT.P_NAME_NO TO P_NAME")));
        // Only the replaced index is dropped; C_X did not exist before, so nothing is dropped for
        // it.
        assertEquals(List.of("DROP INDEX CUSTOMER.C_ID_OO"), textList(h2.getClear().getDeletedObjects()));

        // per-table index names: the new table's index needs no temporary name
        MigrationModel msSql = setup.build(DatabaseType.MS_SQL_SERVER).getMigrationModel();
        // On MS SQL, the index on the new table is created under its final name, P_NAME.
        assertTrue(texts(msSql.getIndexCreation().getNewIndexes())
                .contains("CREATE INDEX P_NAME ON PRODUCT_NO (NAME)"));
        // No rename or clustered change of P_NAME appears in the commit.
        assertFalse(msSql.getCommit().toString().contains("P_NAME"));
    }

    @Test
    void compatibilityModeChangeRebuildsTargetColumnsAndIndexesWithTheTargetMode() {
        // The source uses mode V1 and the target mode V2, with otherwise matching columns for NAME
        // and X.
        Setup setup = new Setup(CompatibilityMode.V1, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME, X);
        setup.sourceMapping.index(CUSTOMER, "C_NAME", false, false, "NAME").index(CUSTOMER, "C_X", false, false, "X");
        setup.target.add(CUSTOMER, NAME, X, NICK);
        setup.targetMapping.index(CUSTOMER, "C_NAME", false, false, "NAME").index(CUSTOMER, "C_X", false, false, "X");
        // NICK is the only new attribute; NAME and X are plain copies.
        setup.migrate(CUSTOMER, new EntityRows(CUSTOMER),
                Map.of(NAME, new Attr(NAME), X, new Attr(X), NICK, new Const("n")));
        MigrationModel model = setup.build(DatabaseType.MS_SQL_SERVER).getMigrationModel();

        // V1 keeps NAME as CHARACTER(50), V2 as CHARACTER VARYING(50): NAME and its index are rebuilt, X is kept
        assertEquals(Set.of("CUSTOMER"), changedTableNames(model));
        // The rebuilt NAME_NO has DEFAULT NULL and is filled by the UPDATE below, while the new
        // NICK_NO gets its constant as the default.
        assertEquals(Set.of("ALTER TABLE CUSTOMER ADD (NAME_NO CHARACTER VARYING(50) NOT NULL DEFAULT NULL,"
                + " NICK_NO CHARACTER VARYING(20) NOT NULL DEFAULT 'n')"),
                texts(model.getSchemaCreation().getChangedTables()));
        assertEquals(List.of("UPDATE CUSTOMER SET NAME_NO = CUSTOMER.NAME FROM CUSTOMER"),
                textList(model.getDataTransfer().getTableTransfers()));
        // Only the index over the rebuilt column is recreated, pointing at NAME_NO; C_X over the
        // kept X is not.
        assertEquals(Set.of("CREATE INDEX C_NAME_NO ON CUSTOMER (NAME_NO)"),
                texts(model.getIndexCreation().getNewIndexes()));
        // The old NAME and its index are dropped under their _OO names.
        assertEquals(Set.of("DROP INDEX CUSTOMER.C_NAME_OO", "DROP COLUMN CUSTOMER.NAME_OO"),
                texts(model.getClear().getDeletedObjects()));
    }
}
