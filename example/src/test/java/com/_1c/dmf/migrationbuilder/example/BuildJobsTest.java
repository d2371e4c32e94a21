/*
 * Tests how a migration build reads a live database, rejects invalid schemas, merges tables
 * differently per database type and logs its metrics. Each test declares source and target models
 * on a fresh Setup, maps target entities to row sources and expressions, builds a MigrationModel
 * and compares its parts as text through ModelTexts. Some tests build against an H2 database made
 * by the setup and then changed by DDL. Others read the log lines the build writes to captured
 * standard output. The same setup is built for several database types to compare their results.
 */
package com._1c.dmf.migrationbuilder.example;

import static com._1c.dmf.migrationbuilder.example.ModelTexts.captureOut;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.changedTableNames;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.newTableNames;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.textList;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.migrationbuilder.example.Expression.Attr;
import com._1c.dmf.migrationbuilder.example.Expression.Const;
import com._1c.dmf.migrationbuilder.example.Expression.Server;
import com._1c.dmf.migrationbuilder.example.RowSource.EntityRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TargetRows;
import com._1c.dmf.model.migration.MigrationModel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Live schema, rejections, per-database merging rules and the metrics log. */
class BuildJobsTest {

    /**
     * Entities and attributes shared by the tests. The lengths given to Attribute.string appear in
     * the expected column types, so NAME is CHARACTER VARYING(50) and NICK is CHARACTER
     * VARYING(20).
     */
    private static final Entity CUSTOMER = new Entity("CUSTOMER");
    private static final Entity PRODUCT = new Entity("PRODUCT");
    private static final Attribute NAME = Attribute.string("NAME", 50);
    private static final Attribute NICK = Attribute.string("NICK", 20);

    /**
     * CUSTOMER gains a constant column, so its table changes; PRODUCT is unchanged.
     */
    private static Setup customerGainsNick() {
        // Both compatibility modes are V2, so no column is rebuilt because of a mode change; only
        // the added NICK changes CUSTOMER.
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME).add(PRODUCT, NAME);
        setup.target.add(CUSTOMER, NAME, NICK).add(PRODUCT, NAME);
        // NAME is copied and NICK gets the constant "n", while PRODUCT goes through copy. Callers
        // build from the returned Setup.
        return setup.migrate(CUSTOMER, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME), NICK, new Const("n")))
                .copy(PRODUCT);
    }

    @Test
    void liveSchemaOfChangedTablesIsReadWarnedAboutAndMustHoldTheModel() {
        Setup setup = customerGainsNick();
        // The DDL below changes this database after it is made, so the build sees tables that
        // differ from the model.
        H2Database database = setup.createDatabase();
        // Both tables get a NAME wider than the model's 50, so a warning is expected for each
        // table the build actually reads.
        database.execute("ALTER TABLE CUSTOMER ALTER COLUMN NAME SET DATA TYPE CHARACTER VARYING(60)");
        database.execute("ALTER TABLE PRODUCT ALTER COLUMN NAME SET DATA TYPE CHARACTER VARYING(70)");
        // captureOut takes a Runnable that returns nothing, so the lambda hands the model out
        // through this holder.
        AtomicReference<MigrationModel> model = new AtomicReference<>();
        // captureOut restores System.out in its finally block, so the output is restored even if
        // the build throws.
        String out = captureOut(() -> model.set(setup.build(DatabaseType.H2, database).getMigrationModel()));

        // The metrics line shows that the log really went into the captured output before the WARN
        // lines are filtered.
        assertTrue(out.contains("Migration model metrics:"), out);
        // PRODUCT is merged in the first phase, so its table is not read
        assertEquals(List.of("WARN com._1c.dmf.internal.migrationbuilder.dbspacebuilders"
                + ".DbColumnDefinitionsFromDatabase - Column \"NAME\" in table \"CUSTOMER\""
                + " is CHARACTER VARYING(60) NOT NULL but should be CHARACTER VARYING(50) NOT NULL"),
                out.lines().filter(line -> line.startsWith("WARN")).collect(Collectors.toList()));
        // the live definition replaces the model's: NAME now differs from the target, the table is rebuilt
        assertEquals(Set.of("CUSTOMER_NO"), newTableNames(model.get()));

        // Each case calls assertStopsBuild, which makes a new setup and database, so the DDL of
        // one case never carries into the next.
        assertStopsBuild("DbSpace does not correct for database: table CUSTOMER not found", "DROP TABLE CUSTOMER");
        assertStopsBuild("DbSpace does not correct for database: table CUSTOMER does not have column NAME",
                "ALTER TABLE CUSTOMER DROP COLUMN NAME");
        // EXTRA is added to the live table, and an index is put over it. The build stops with this
        // message naming EXTRA and C_EXTRA.
        assertStopsBuild("Index C_EXTRA in table CUSTOMER contains column EXTRA missing in table",
                "ALTER TABLE CUSTOMER ADD COLUMN EXTRA INTEGER", "CREATE INDEX C_EXTRA ON CUSTOMER (EXTRA)");
    }

    /**
     * Expects the build to fail with exactly this message after the given statements run in order
     * on a new database.
     */
    private static void assertStopsBuild(String message, String... ddl) {
        Setup setup = customerGainsNick();
        H2Database database = setup.createDatabase();
        for (String statement : ddl) {
            database.execute(statement);
        }
        // The whole message is compared, so any added wording in the library's message fails the
        // test.
        assertEquals(message, assertThrows(MigrationBuilderException.class,
                () -> setup.build(DatabaseType.H2, database)).getMessage());
    }

    @Test
    void unsupportedChangesOfSeveralTablesStopTheBuildWithOneExceptionAndUnsupportedDatabaseIsRefused() {
        // PRODUCT exists only in the target, and it is filled from CUSTOMER rows.
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME);
        setup.target.add(CUSTOMER, NAME).add(PRODUCT, NAME);
        // In index, the first flag makes the index UNIQUE and the second makes it clustered, as
        // the expected texts in SchemaJobsTest show. Each table here also gets a primary key, and
        // the message below reports both tables.
        setup.targetMapping.primaryKey(CUSTOMER).index(CUSTOMER, "C_ID", true, true, "ID")
                .primaryKey(PRODUCT).index(PRODUCT, "P_ID", true, true, "ID");
        setup.copy(CUSTOMER).migrate(PRODUCT, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME)));

        // Both invalid tables are reported in one exception, not one exception per table.
        String message = assertThrows(MigrationBuilderException.class, () -> setup.build(DatabaseType.H2)).getMessage();
        // The message is compared as a set of stripped lines, because the order of the table lines
        // is not fixed and they are indented.
        assertEquals(Set.of("DbSpace is invalid:",
                "DbTable CUSTOMER(TARGET) is invalid: Table contains more than one clustered index",
                "DbTable PRODUCT(TARGET) is invalid: Table contains more than one clustered index"),
                message.lines().map(String::strip).collect(Collectors.toSet()));
        // The set comparison cannot check order, so this checks separately that the header line
        // comes first.
        assertTrue(message.startsWith("DbSpace is invalid:\n"), message);

        H2Database database = setup.createDatabase();
        // The builder itself refuses IBM_DB2 with an IllegalArgumentException, before any build
        // starts.
        assertEquals("Database type IBM_DB2 is unsupported", assertThrows(IllegalArgumentException.class,
                () -> setup.builder(database.sqlDataSource(), DatabaseType.IBM_DB2)).getMessage());
    }

    @Test
    void eachDatabaseMergesTablesByItsOwnRules() {
        // A number attribute becomes an INTEGER column, as in the expected AGE_NO INTEGER.
        Attribute status = Attribute.string("STATUS", 1);
        Attribute age = Attribute.number("AGE");
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME).add(PRODUCT, NAME);
        // CUSTOMER gains two columns filled by constants, while PRODUCT gains NICK computed from
        // NAME. This gives each database one case of each kind.
        setup.target.add(CUSTOMER, NAME, status, age).add(PRODUCT, NAME, NICK);
        setup.migrate(CUSTOMER, new EntityRows(CUSTOMER),
                        Map.of(NAME, new Attr(NAME), status, new Const("A"), age, new Const(0)))
                .migrate(PRODUCT, new EntityRows(PRODUCT), Map.of(NAME, new Attr(NAME), NICK, new Attr(NAME)));

        // PostgreSQL rules: appended columns filled with constants keep the table, computed data recreates it
        MigrationModel h2 = setup.build(DatabaseType.H2).getMigrationModel();
        // On H2 the constants become column defaults of the new _NO columns, so CUSTOMER is
        // altered in place.
        assertEquals(Set.of("ALTER TABLE CUSTOMER ADD (STATUS_NO CHARACTER VARYING(1) NOT NULL DEFAULT 'A',"
                + " AGE_NO INTEGER NOT NULL DEFAULT 0)"), texts(h2.getSchemaCreation().getChangedTables()));
        // PRODUCT's computed column makes H2 recreate the table as PRODUCT_NO.
        assertEquals(Set.of("PRODUCT_NO"), newTableNames(h2));
        // A regular expression is used because the order of the column and select lists is not
        // fixed.
        assertTrue(textList(h2.getDataTransfer().getTableTransfers()).get(0).matches(
                "INSERT INTO PRODUCT_NO \\(.*\\) SELECT .* FROM PRODUCT"));
        // containsAll is used because the commit also holds other renames. The old table moves to
        // PRODUCT_OO before the new one takes the name PRODUCT.
        assertTrue(texts(h2.getCommit().getRenameOperations()).containsAll(
                Set.of("RENAME TABLE PRODUCT TO PRODUCT_OO", "RENAME TABLE PRODUCT_NO TO PRODUCT")));
        // The old table, renamed at commit, is dropped in the clear phase.
        assertEquals(List.of("DROP TABLE PRODUCT_OO"), textList(h2.getClear().getDeletedObjects()));

        // MS SQL keeps both tables, DBENG8 recreates both
        MigrationModel msSql = setup.build(DatabaseType.MS_SQL_SERVER).getMigrationModel();
        // MS SQL creates no table, and it fills PRODUCT's NICK_NO with an UPDATE of the existing
        // table.
        assertEquals(Set.of(), newTableNames(msSql));
        assertEquals(Set.of("CUSTOMER", "PRODUCT"), changedTableNames(msSql));
        assertEquals(List.of("UPDATE PRODUCT SET NICK_NO = PRODUCT.NAME FROM PRODUCT"),
                textList(msSql.getDataTransfer().getTableTransfers()));
        MigrationModel dbeng8 = setup.build(DatabaseType.DBENG8).getMigrationModel();
        // DBENG8 recreates both tables, even CUSTOMER, whose new columns have only constants, so
        // both old tables are dropped.
        assertEquals(Set.of("CUSTOMER_NO", "PRODUCT_NO"), newTableNames(dbeng8));
        assertEquals(Set.of(), changedTableNames(dbeng8));
        assertEquals(Set.of("DROP TABLE CUSTOMER_OO", "DROP TABLE PRODUCT_OO"),
                texts(dbeng8.getClear().getDeletedObjects()));
    }

    @Test
    void buildLogsItsDurationAndTheCountOfEveryPart() {
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        // NOTE exists only in the source, so the build has something to delete.
        setup.source.add(CUSTOMER, NAME).add(new Entity("NOTE"), NAME);
        // The source's C_ID is unique but not clustered, and the target's is clustered, which
        // gives the one changed clustered index in the metrics.
        setup.sourceMapping.index(CUSTOMER, "C_ID", true, false, "ID");
        setup.target.add(CUSTOMER, NAME, NICK);
        setup.targetMapping.index(CUSTOMER, "C_ID", true, true, "ID");
        setup.migrate(CUSTOMER, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME), NICK, new Attr(NAME)))
                .control(new EntityRows(CUSTOMER), true, "SOURCE", "source check")
                .control(new EntityRows(CUSTOMER), false, "SOURCE_INFO", "source information")
                .control(new TargetRows(CUSTOMER), false, "TARGET", "target check");
        // three transfers with server processing and two in database, beside the intra table one
        for (String name : List.of("S1", "S2", "S3", "D1", "D2")) {
            // Names starting with S use a Server expression and give transfers with server
            // processing. D1 and D2 use a plain attribute and give in-database transfers. All five
            // become new tables.
            Entity entity = new Entity(name);
            setup.target.add(entity, NAME);
            setup.migrate(entity, new EntityRows(CUSTOMER),
                    Map.of(NAME, name.startsWith("S") ? new Server("UPPER", new Attr(NAME)) : new Attr(NAME)));
        }
        // The build runs on MS SQL, where CUSTOMER keeps its table and its NICK fill is the one
        // intra table transfer.
        String out = captureOut(() -> setup.build(DatabaseType.MS_SQL_SERVER));

        // The duration varies, so it is matched with \d+. The (?s) flag lets .* span the other log
        // lines.
        assertTrue(out.matches("(?s).*INFO DMF\\.MigrationBuilder - Migration model building process was completed"
                + " in \\d+ millis\n.*"), out);
        // The metrics block is matched exactly, with tabs and order. Of the three controls, only
        // the critical one over source rows counts as a precondition, and the other two count as
        // controls.
        assertTrue(out.contains("INFO DMF.MigrationBuilder - Migration model metrics:\n"
                + "\tpreconditions - 1\n"
                + "\tnew tables - 5\n"
                + "\tchanged tables - 1\n"
                + "\tcompatibility views - 6\n"
                + "\tdata transfers - 6\n"
                + "\t\tintra table transfers - 1\n"
                + "\t\tin database transfers - 2\n"
                + "\t\ttransfers with server processing - 3\n"
                + "\tnew indexes - 1\n"
                + "\tcontrols - 2\n"
                + "\tcommit\n"
                + "\t\trenames - 9\n"
                + "\t\tchanged clustered indexes - 1\n"
                + "\tdeleted objects - 2\n"), out);
    }
}
