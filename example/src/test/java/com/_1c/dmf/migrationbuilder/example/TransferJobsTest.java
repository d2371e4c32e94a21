/*
 * Tests the data transfers and controls a build produces. Expressions marked Server give transfers
 * with server processing, whose source trees are checked. Controls are sorted into preconditions
 * or control items, a data separator column is carried into a new table, and a named TemporaryRows
 * source becomes a temporary table. Each test builds a fresh Setup for H2 and inspects the model's
 * transfers, controls, new tables and deleted objects.
 */
package com._1c.dmf.migrationbuilder.example;

import static com._1c.dmf.migrationbuilder.example.ModelTexts.newTableNames;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.textList;
import static com._1c.dmf.migrationbuilder.example.ModelTexts.texts;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.migrationbuilder.example.Expression.Attr;
import com._1c.dmf.migrationbuilder.example.Expression.Const;
import com._1c.dmf.migrationbuilder.example.Expression.Server;
import com._1c.dmf.migrationbuilder.example.RowSource.EntityRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TargetRows;
import com._1c.dmf.migrationbuilder.example.RowSource.TemporaryRows;
import com._1c.dmf.model.migration.DataTransfer.InDatabaseTransfer;
import com._1c.dmf.model.migration.DataTransfer.TableTransfer;
import com._1c.dmf.model.migration.DataTransfer.TransferWithServerProcessing;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.SchemaCreation.NewTable;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.ProjectionSource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Server processing, controls, data separation and temporary row sources. */
class TransferJobsTest {

    /**
     * Fixtures shared by the tests. NAME becomes CHARACTER VARYING(50), and X becomes an INTEGER
     * column.
     */
    private static final Entity CUSTOMER = new Entity("CUSTOMER");
    private static final Entity PRODUCT = new Entity("PRODUCT");
    private static final Attribute NAME = Attribute.string("NAME", 50);
    private static final Attribute NICK = Attribute.string("NICK", 20);
    private static final Attribute X = Attribute.number("X");

    @Test
    void expressionSqlCannotComputeGivesATransferWithServerProcessingThroughTheSourceProcessor() {
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME, X);
        setup.target.add(CUSTOMER, NAME, X).add(PRODUCT, NAME);
        // CUSTOMER is filtered to rows where X equals 1, and its NAME goes through the Server
        // expression UPPER. Both targets need server processing.
        setup.migrate(CUSTOMER, new EntityRows(CUSTOMER), Map.of(NAME, new Server("UPPER", new Attr(NAME)),
                X, new Attr(X)), new Filter(new Attr(X), new Const(1)))
                .migrate(PRODUCT, new EntityRows(CUSTOMER), Map.of(NAME, new Server("LOWER", new Attr(NAME))));
        // Both transfers below are expected to target new tables on H2.
        MigrationModel model = setup.build(DatabaseType.H2).getMigrationModel();

        // Each transfer is cast, so a transfer of any other kind fails the test. toMap throws on a
        // duplicate target name, so each table must have one transfer.
        Map<String, TransferWithServerProcessing> transfers = model.getDataTransfer().getTableTransfers().stream()
                .map(transfer -> (TransferWithServerProcessing) transfer)
                .collect(Collectors.toMap(transfer -> transfer.getTargetTable().getName(), transfer -> transfer));
        // Both targets are recreated, so their transfers fill CUSTOMER_NO and PRODUCT_NO.
        assertEquals(Set.of("CUSTOMER_NO", "PRODUCT_NO"), transfers.keySet());
        TransferWithServerProcessing filteredTransfer = transfers.get("CUSTOMER_NO");
        // The columns are read through getTargetColumnName, because this transfer type holds
        // column mappings rather than plain names.
        assertEquals(Set.of("ID", "NAME", "X"), filteredTransfer.getColumns().stream()
                .map(column -> column.getTargetColumnName().getName()).collect(Collectors.toSet()));
        // For the filtered migration, the source is a projection over a filtered source, and the
        // filter sits inside it.
        FilteredSource filtered = (FilteredSource) ((ProjectionSource) filteredTransfer.getSource()).getSource();
        // The filter is expected in SQL form, comparing CUSTOMER.X with the constant 1.
        assertEquals("booleanSql(CUSTOMER.X = 1)", filtered.getFilter().toString());
        // Below the filter, the source still computes UPPER on the SQL value of NAME.
        assertTrue(filtered.getSource().toString().contains(" := UPPER(sql(CUSTOMER.NAME))"));
        // the host's source processor folds the projection over the row source's projection
        assertTrue(transfers.get("PRODUCT_NO").getSource().toString().matches(
                "transfer_source = project\\(sql\\(CUSTOMER\\); .*NAME := LOWER\\(sql\\(CUSTOMER.NAME\\)\\).*"),
                transfers.get("PRODUCT_NO").getSource().toString());
    }

    @Test
    void controlsBecomeControlItemsAndCriticalOnesOverSourceDataBecomePreconditions() {
        // Three controls vary criticality and whether they read source or target rows.
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME);
        setup.target.add(CUSTOMER, NAME, NICK);
        // One control is critical over source rows, one is non-critical over source rows, and one
        // is critical over target rows.
        setup.migrate(CUSTOMER, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME), NICK, new Attr(NAME)))
                .control(new EntityRows(CUSTOMER), true, "SOURCE_CRITICAL", "critical, source")
                .control(new EntityRows(CUSTOMER), false, "SOURCE", "not critical, source")
                .control(new TargetRows(CUSTOMER), true, "TARGET_CRITICAL", "critical, target");
        // The build runs on H2, where the target rows of CUSTOMER live in CUSTOMER_NO.
        MigrationModel model = setup.build(DatabaseType.H2).getMigrationModel();

        // Only the critical control over source rows becomes a precondition. Its text lists the
        // projected columns c0 and c1 with their titles.
        assertEquals(List.of("CONTROL SOURCE_CRITICAL (critical, source): row_source.c0, row_source.c1 FROM row_source"
                + " = project(sql(CUSTOMER); c0 := sql(CUSTOMER.ID), c1 := sql(CUSTOMER.NAME))"
                + " TITLES {c0 -> 'ID', c1 -> 'NAME'}"), textList(model.getPreconditionControl().getControlItems()));
        // Controls are keyed by code; a repeated code would make toMap throw.
        Map<String, String> controls = model.getControl().getControlItems().stream().collect(Collectors.toMap(
                item -> item.getControlStaticInfo().getCode(), item -> item.getSource().toString()));
        // A critical control over target rows stays an ordinary control. The source-critical one
        // is absent here because it became a precondition.
        assertEquals(Set.of("SOURCE", "TARGET_CRITICAL"), controls.keySet());
        assertTrue(controls.get("SOURCE").startsWith("row_source = project(sql(CUSTOMER); "));
        // Target rows are read from the new table, CUSTOMER_NO.
        assertTrue(controls.get("TARGET_CRITICAL").startsWith("row_source = project(sql(CUSTOMER_NO); "));
    }

    @Test
    void separatorColumnIsCreatedFilledFromTheSourceSeparatorAndDroppedAtTheEnd() {
        // The expected column name is the prefix SOURCE_SEP_ followed by the digit groups of
        // separatorId joined by underscores.
        String separator = "SOURCE_SEP_11111111222233334444555555555555";
        Attribute area = Attribute.number("AREA");
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME, area);
        setup.target.add(CUSTOMER, NAME, area).add(PRODUCT, NAME);
        UUID separatorId = UUID.fromString("11111111-2222-3333-4444-555555555555");
        // Both entities are separated by the same separator over AREA.
        setup.separation.separate(CUSTOMER, separatorId, "AREA").separate(PRODUCT, separatorId, "AREA");
        // the control reads the target rows with their separator, which keeps the separator column
        setup.copy(CUSTOMER).migrate(PRODUCT, new EntityRows(CUSTOMER), Map.of(NAME, new Attr(NAME)))
                .control(new TargetRows(PRODUCT), false, "PRODUCT", "check");
        // PRODUCT is new on H2, so the separator column appears in its new table.
        MigrationModel model = setup.build(DatabaseType.H2).getMigrationModel();

        // The separator column is a nullable INTEGER, unlike the NOT NULL model columns.
        assertEquals("CREATE TABLE PRODUCT_NO (ID INTEGER NOT NULL, NAME CHARACTER VARYING(50) NOT NULL, "
                + separator + " INTEGER NULL)", getOnlyElement(model.getSchemaCreation().getNewTables()).toString());
        // The only transfer is the in-database fill of PRODUCT_NO.
        InDatabaseTransfer transfer = (InDatabaseTransfer) getOnlyElement(model.getDataTransfer().getTableTransfers());
        assertEquals(Set.of("ID", "NAME", separator), texts(transfer.getColumns()));
        // The separator is filled from the source's AREA column.
        assertTrue(transfer.getSelect().toString().contains("CUSTOMER.AREA AS " + separator));
        // The column is dropped in the clear phase, after the control has read it.
        assertEquals(List.of("DROP COLUMN PRODUCT." + separator), textList(model.getClear().getDeletedObjects()));
    }

    @Test
    void namedSubQueryGetsATemporaryTableFilledFirstAndDroppedAtTheEnd() {
        // VIP and ARCHIVE exist only in the target, so both become new tables.
        Entity vip = new Entity("VIP");
        Entity archive = new Entity("ARCHIVE");
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        setup.source.add(CUSTOMER, NAME);
        setup.target.add(CUSTOMER, NAME).add(vip, NAME).add(archive, NAME);
        // two migrations read the same sub-query: its table is filled once and read by both
        TemporaryRows vips = new TemporaryRows("vips", new EntityRows(CUSTOMER));
        // The same TemporaryRows instance is passed to both migrations.
        setup.copy(CUSTOMER).migrate(vip, vips, Map.of(NAME, new Attr(NAME)))
                .migrate(archive, vips, Map.of(NAME, new Attr(NAME)));
        // The build also produces a temporary table, found below by its leading underscore.
        MigrationModel model = setup.build(DatabaseType.H2).getMigrationModel();

        // The temporary table is the new table whose name starts with an underscore; VIP_NO and
        // ARCHIVE_NO do not.
        NewTable temporary = model.getSchemaCreation().getNewTables().stream()
                .filter(table -> table.getName().getName().startsWith("_")).findFirst().orElseThrow();
        String name = temporary.getName().getName();
        // Its name is a fixed prefix followed by 32 hexadecimal digits.
        assertTrue(name.matches("_tempTable[0-9a-f]{32}"), name);
        // Exactly three new tables: the two targets and the temporary one.
        assertEquals(Set.of("VIP_NO", "ARCHIVE_NO", name), newTableNames(model));
        // The temporary table's columns are named by position, holding CUSTOMER's ID and NAME.
        assertEquals("CREATE TABLE " + name + " (_col0 INTEGER NOT NULL, _col1 CHARACTER VARYING(50) NOT NULL)",
                temporary.toString());
        List<TableTransfer> transfers = model.getDataTransfer().getTableTransfers();
        // Three transfers are expected: one fills the temporary table and two read from it.
        assertEquals(3, transfers.size());
        // The temporary table is filled first, by a transfer with server processing, so that both
        // later transfers can read it.
        assertEquals(name, ((TransferWithServerProcessing) transfers.get(0)).getTargetTable().getName());
        // Both later transfers are in-database selects from the temporary table.
        assertEquals(Set.of("VIP_NO", "ARCHIVE_NO"), transfers.subList(1, 3).stream().map(InDatabaseTransfer.class::cast)
                .filter(transfer -> transfer.getSelect().toString().endsWith(" FROM " + name))
                .map(transfer -> transfer.getTargetTable().getName()).collect(Collectors.toSet()));
        // The temporary table is the only object dropped at the end.
        assertEquals(List.of("DROP TABLE " + name), textList(model.getClear().getDeletedObjects()));
    }
}
