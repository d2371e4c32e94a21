/*
 * Builds small db spaces by hand and runs a single optimizer on each, then checks which columns,
 * transfers, defaults and indexes are left. A fresh test instance per test method gives each test
 * its own empty space from the shared factory. The helpers do the setup: table creates one-sided
 * tables, kept makes a table that exists on both sides, and transfer and intraTransfer register
 * transfers. The set helper writes a column's source function and its SQL expression together.
 * Each test builds its scenario, calls optimize(space) and then asserts on the same objects it
 * built, since the optimizers change them in place.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.JoinedTable;

/** Rules of the db space optimizers other than merging. */
class OptimizersTest {

    /**
     * The third ColumnDefinition argument marks a primary key column; the second is the nullable
     * flag, as the nullable column in the first test shows.
     */
    private static final SqlType INTEGER = SqlType.type("INTEGER");
    /**
     * A non-nullable, non-key INTEGER definition, used for every column the helpers create.
     */
    private static final ColumnDefinition NOT_NULL = new ColumnDefinition(INTEGER, false, false);
    /**
     * The constant filled into columns; the new-columns test expects it to end up as a column
     * default.
     */
    private static final SqlExpression ZERO = SqlExpressions.constant(INTEGER, 0);

    /**
     * Instance fields, so with JUnit's default per-method lifecycle no test sees another test's
     * tables or transfers.
     */
    private final IDbObjectFactory factory = new DbObjectFactory();
    private final IDbSpace space = factory.createDbSpace();

    /**
     * Columns exist only at the given position, so a SOURCE-only table stands for a dropped table
     * and a TARGET-only one for a created table.
     */
    private IDbTable table(DbPosition position, String name, String... columns) {
        IDbTable table = space.addTable(position, factory.createDbTable(SqlIdentifier.name(name), false));
        for (String column : columns) {
            table.addColumn(position, factory.createDbColumn(SqlIdentifier.name(column), NOT_NULL));
        }
        return table;
    }

    /** A table kept by the migration: it and its columns are present on both sides. */
    private IDbTable kept(String name, String... columns) {
        // The table's source object is reused as its target projection so the table reads as kept.
        // Each column's source object is reused in the same way.
        IDbTable table = table(SOURCE, name, columns);
        table.addProjection(TARGET, factory.createDbTable(SqlIdentifier.name(name), false));
        for (IDbColumn column : table.getColumns()) {
            column.addProjection(TARGET, column.onSource());
        }
        return table;
    }

    /**
     * Looks the column up on whichever side the table has, which is SOURCE for kept tables and
     * TARGET for created ones.
     */
    private static IDbColumn column(IDbTable table, String name) {
        return table.getColumn(table.presentInSource() ? SOURCE : TARGET, SqlIdentifier.name(name));
    }

    /**
     * Temporary columns take no position; they belong to the table itself and carry the same
     * NOT_NULL definition.
     */
    private IDbColumn temporary(IDbTable table, String name) {
        return table.addTemporaryColumn(factory.createDbColumn(SqlIdentifier.name(name), NOT_NULL));
    }

    private IDbTransfer transfer(IDbTable target, TableSource rowSource) {
        IDbTransfer transfer = space.addTransfer(target);
        transfer.setSqlRowSource(rowSource);
        return transfer;
    }

    /**
     * The cast is needed because setIntraTable is only on the implementation. Marking the
     * reference as intra-table makes the transfer read and write the same table.
     */
    private DbTransfer intraTransfer(IDbTable table, DbTableReference reference) {
        DbTransfer transfer = (DbTransfer) transfer(table, reference);
        transfer.setIntraTable(reference);
        return transfer;
    }

    /**
     * Both the source function and the SQL expression are set because optimizers rewrite both; the
     * join test checks that they still agree afterwards.
     */
    private static void set(IDbTransfer transfer, IDbColumn column, SqlExpression expression) {
        transfer.addColumn(column, SourceExpressions.sql(expression));
        transfer.setColumnSqlExpression(column, expression);
    }

    /**
     * The cast fails with ClassCastException if an optimizer replaced the column reference with
     * some other kind of expression.
     */
    private static IDbColumn columnOf(IDbTransfer transfer, IDbColumn column) {
        return ((DbColumnExpression) transfer.getColumnExpression(column)).getDbColumn();
    }

    @Test
    void newColumnsOptimizerMovesConstantsOfNewNotNullColumnsIntoDefaults() {
        // Four target columns cover each case: N is new, not null and constant; M is new but
        // copied; Z is nullable; A already exists on the source.
        IDbTable table = kept("T", "A");
        IDbColumn a = column(table, "A");
        // Added only on TARGET, so N (and M, Z below) are new columns that the kept table does not
        // have in the source.
        IDbColumn constant = table.addColumn(TARGET, factory.createDbColumn(SqlIdentifier.name("N"), NOT_NULL));
        IDbColumn copied = table.addColumn(TARGET, factory.createDbColumn(SqlIdentifier.name("M"), NOT_NULL));
        IDbColumn nullable = table.addColumn(TARGET,
            factory.createDbColumn(SqlIdentifier.name("Z"), new ColumnDefinition(INTEGER, true, false)));
        DbTableReference reference = new DbTableReference(SOURCE, table);
        IDbTransfer transfer = intraTransfer(table, reference);
        set(transfer, constant, ZERO);
        set(transfer, copied, new DbColumnExpression(reference, a));
        set(transfer, nullable, ZERO);
        set(transfer, a, ZERO);

        // Only N meets all three rules (new, not null, constant), so only its constant should move
        // into the default and leave the transfer.
        new NewColumnsOptimizer().optimize(space);

        assertEquals(ZERO, constant.onTarget().getColumnDefinition().getDefaultExpression());
        // N is gone from the transfer because its default now fills it. M stays because it is
        // copied from A, Z because it is nullable, and A because it is not a new column.
        assertEquals(Set.of(copied, nullable, a), transfer.getColumns());
        assertNull(copied.onTarget().getColumnDefinition().getDefaultExpression());
        assertNull(nullable.onTarget().getColumnDefinition().getDefaultExpression());
        assertNull(a.onTarget().getColumnDefinition().getDefaultExpression());
    }

    @Test
    void emptyIntraTableTransferIsDroppedAndAnyOtherEmptyTransferIsAnError() {
        // The intra-table transfer into T gets no columns, so it changes nothing and can be
        // dropped.
        IDbTable table = kept("T", "A");
        IDbTransfer empty = intraTransfer(table, new DbTableReference(SOURCE, table));
        IDbTable other = kept("U", "A");
        IDbTransfer filled = intraTransfer(other, new DbTableReference(SOURCE, other));
        set(filled, column(other, "A"), ZERO);

        new EmptyDbTransfersOptimizer().optimize(space);

        // Compared as a list, so the check also fails if a duplicate of the filled transfer is
        // left.
        assertEquals(List.of(filled), List.copyOf(space.getTransfers()));

        // An empty transfer into a new table N copies from T but is not intra-table, so the
        // optimizer must reject it rather than drop it.
        IDbTransfer emptyCopy = transfer(table(TARGET, "N", "A"), new DbTableReference(SOURCE, table));
        assertThrows(MigrationBuilderException.class, () -> new EmptyDbTransfersOptimizer().optimize(space));
        // The failed run leaves the offending transfer registered in the space.
        assertTrue(space.getTransfers().contains(emptyCopy));
    }

    @Test
    void temporaryColumnIsReadAsThePermanentColumnFilledAlikeInEveryTransfer() {
        // Three cases: T.TMP gets the same expression as T.A, T.TMP2 a value no permanent column
        // holds, and T2.TMP differs between its two transfers.
        IDbTable source = table(SOURCE, "S", "A", "B");
        DbTableReference sourceReference = new DbTableReference(SOURCE, source);
        SqlExpression sourceA = new DbColumnExpression(sourceReference, column(source, "A"));
        SqlExpression sourceB = new DbColumnExpression(sourceReference, column(source, "B"));
        IDbTable single = table(TARGET, "T", "A");
        IDbColumn sameAsA = temporary(single, "TMP");
        IDbColumn unlike = temporary(single, "TMP2");
        IDbTransfer fill = transfer(single, sourceReference);
        set(fill, column(single, "A"), sourceA);
        set(fill, sameAsA, sourceA);
        set(fill, unlike, sourceB);
        IDbTable twice = table(TARGET, "T2", "A");
        IDbColumn differsOnce = temporary(twice, "TMP");
        // T2 has two transfers. Its TMP gets sourceA in the first and sourceB in the second, so it
        // matches A in only one of them.
        IDbTransfer first = transfer(twice, sourceReference);
        set(first, column(twice, "A"), sourceA);
        set(first, differsOnce, sourceA);
        IDbTransfer second = transfer(twice, sourceReference);
        set(second, column(twice, "A"), sourceA);
        set(second, differsOnce, sourceB);
        // The reader copies each of the three temporary columns into its own column, so the test
        // can see which reads get redirected.
        IDbTable reader = table(TARGET, "R", "X", "Y", "Z");
        DbTableReference singleReference = new DbTableReference(TARGET, single);
        DbTableReference twiceReference = new DbTableReference(TARGET, twice);
        IDbTransfer read = transfer(reader, singleReference);
        set(read, column(reader, "X"), new DbColumnExpression(singleReference, sameAsA));
        set(read, column(reader, "Y"), new DbColumnExpression(singleReference, unlike));
        set(read, column(reader, "Z"), new DbColumnExpression(twiceReference, differsOnce));

        // Only X's read qualifies: TMP equals A in every transfer into T. TMP2 never equals a
        // permanent column, and T2.TMP fails in the second transfer.
        new ReduceTemporaryColumnsOptimizer().optimize(space);

        assertSame(column(single, "A"), columnOf(read, column(reader, "X")));
        assertSame(unlike, columnOf(read, column(reader, "Y")));
        assertSame(differsOnce, columnOf(read, column(reader, "Z")));
    }

    @Test
    void temporaryColumnsNoTransferOrControlReadsAreRemoved() {
        // Three temporary columns on T: one read by another transfer, one read by nothing, and one
        // read only by a control's filter.
        IDbTable source = table(SOURCE, "S", "A");
        DbTableReference sourceReference = new DbTableReference(SOURCE, source);
        SqlExpression sourceA = new DbColumnExpression(sourceReference, column(source, "A"));
        IDbTable table = table(TARGET, "T", "A");
        IDbColumn readByTransfer = temporary(table, "TMP1");
        IDbColumn unread = temporary(table, "TMP2");
        IDbColumn readByControl = temporary(table, "TMP3");
        IDbTransfer fill = transfer(table, sourceReference);
        // getColumns includes temporary columns, so the fill sets the permanent A and all three
        // temporary ones.
        for (IDbColumn column : table.getColumns()) {
            set(fill, column, sourceA);
        }
        IDbTable reader = table(TARGET, "R", "X");
        DbTableReference tableReference = new DbTableReference(TARGET, table);
        set(transfer(reader, tableReference), column(reader, "X"),
            new DbColumnExpression(tableReference, readByTransfer));
        // A control counts as a reader too; its filter compares TMP3 with zero.
        IDbControl control = space.addControl(true, new ControlStaticInfo("C1", "check"), null);
        control.setControlSource(Sources.filteredSource(Sources.tableSource(tableReference), SourceExpressions.booleanSql(
            SqlExpressions.eq(new DbColumnExpression(tableReference, readByControl), ZERO))));

        // Only TMP2 has no reader, so it must leave both the table and the fill transfer. A and
        // the two read columns keep their original order.
        new NotUsedTemporaryColumnsOptimizer().optimize(space);

        assertEquals(List.of(column(table, "A"), readByTransfer, readByControl), table.getColumns());
        assertFalse(fill.getColumns().contains(unread));
    }

    @Test
    void temporaryColumnOfAnIntraTableTransferIsReplacedByItsExpressionOverTheReadingReference() {
        // TMP is filled by the intra-table update from T's own column A; TMP2 is filled from
        // column X of another table O.
        IDbTable table = kept("T", "A");
        IDbColumn a = column(table, "A");
        IDbColumn own = temporary(table, "TMP");
        IDbColumn foreign = temporary(table, "TMP2");
        IDbTable other = table(SOURCE, "O", "X");
        DbTableReference reference = new DbTableReference(SOURCE, table);
        DbTransfer update = intraTransfer(table, reference);
        set(update, own, new DbColumnExpression(reference, a));
        set(update, foreign, new DbColumnExpression(new DbTableReference(SOURCE, other), column(other, "X")));
        IDbTable reader = table(TARGET, "R", "X", "Y");
        // The reader reaches T through a TARGET reference, which is not the SOURCE reference the
        // update used.
        DbTableReference readReference = new DbTableReference(TARGET, table);
        IDbTransfer read = transfer(reader, readReference);
        set(read, column(reader, "X"), new DbColumnExpression(readReference, own));
        set(read, column(reader, "Y"), new DbColumnExpression(readReference, foreign));

        // TMP's value can be rebuilt from T's own column, so reads of it become reads of A. TMP2
        // depends on O, so it has to stay.
        new ReduceTemporaryColumnsForIntraTableTransfersOptimizer().optimize(space);

        assertEquals(List.of(a, foreign), table.getColumns());
        // TMP is gone from the table and from the update, which now sets only TMP2.
        assertEquals(Set.of(foreign), update.getColumns());
        // The rewritten read must go through the reader's own reference. Reusing the update's
        // SOURCE reference would point the reader at the wrong side of T.
        DbColumnExpression replaced = (DbColumnExpression) read.getColumnExpression(column(reader, "X"));
        assertSame(a, replaced.getDbColumn());
        assertSame(table, replaced.getTableReference().getDbTable());
        assertEquals(TARGET, replaced.getTableReference().getPosition());
        assertSame(foreign, columnOf(read, column(reader, "Y")));
    }

    @Test
    void temporaryColumnOfAnIntraTableTransferMustNotBeIndexed() {
        // The setup matches the replacement case above, but a TARGET index now covers the
        // temporary column.
        IDbTable table = kept("T", "A");
        IDbColumn a = column(table, "A");
        IDbColumn temporary = temporary(table, "TMP");
        IDbIndexProjection index = factory.createDbIndex(SqlIdentifier.name("IX"));
        index.add(temporary);
        table.addIndex(TARGET, index);
        DbTableReference reference = new DbTableReference(SOURCE, table);
        set(intraTransfer(table, reference), temporary, new DbColumnExpression(reference, a));

        // The column cannot be replaced while an index still needs it, so the optimizer must fail
        // instead of silently dropping it.
        assertThrows(MigrationBuilderException.class,
            () -> new ReduceTemporaryColumnsForIntraTableTransfersOptimizer().optimize(space));
    }

    @Test
    void joinEqualityReplacesTheJoinedSideByTheLeftTableSideInColumnExpressions() {
        // A LEFT join of A with B on A.X = B.Y and B.Z = A.W; the second equality puts the joined
        // side first, so operand order must not matter.
        IDbTable left = table(SOURCE, "A", "X", "W");
        IDbTable right = table(SOURCE, "B", "Y", "Z", "V");
        DbTableReference leftReference = new DbTableReference(SOURCE, left);
        DbTableReference rightReference = new DbTableReference(SOURCE, right);
        SqlExpression ax = new DbColumnExpression(leftReference, column(left, "X"));
        SqlExpression aw = new DbColumnExpression(leftReference, column(left, "W"));
        SqlExpression by = new DbColumnExpression(rightReference, column(right, "Y"));
        SqlExpression bz = new DbColumnExpression(rightReference, column(right, "Z"));
        SqlExpression bv = new DbColumnExpression(rightReference, column(right, "V"));
        IDbTable target = table(TARGET, "T", "C1", "C2", "C3");
        IDbTransfer transfer = transfer(target, new JoinedTable(JoinedTable.JoinType.LEFT, leftReference,
            rightReference, SqlExpressions.and(SqlExpressions.eq(ax, by), SqlExpressions.eq(bz, aw))));
        set(transfer, column(target, "C1"), by);
        set(transfer, column(target, "C2"), bz);
        set(transfer, column(target, "C3"), bv);

        // C1 reads B.Y and C2 reads B.Z, so each is rewritten to its equal A column. C3 reads B.V,
        // which appears in no equality, so it keeps its expression.
        new SimplifyJoinedExpressionsOptimizer().optimize(space);

        assertEquals(ax, transfer.getColumnExpression(column(target, "C1")));
        // The source function must be rewritten along with the SQL expression, or the two would
        // disagree after optimizing.
        assertEquals(SourceExpressions.sql(ax), transfer.getColumnFunction(column(target, "C1")));
        assertEquals(aw, transfer.getColumnExpression(column(target, "C2")));
        assertEquals(bv, transfer.getColumnExpression(column(target, "C3")));
    }

    @Test
    void removeIndexesOptimizerClearsIndexesOfTablesOnlyAtItsPosition() {
        // A dropped (SOURCE-only), a kept (both sides) and a created (TARGET-only) table, each
        // with one index on A.
        IDbTable dropped = table(SOURCE, "O", "A");
        IDbTable keptTable = kept("K", "A");
        IDbTable created = table(TARGET, "N", "A");
        for (IDbTable table : List.of(dropped, keptTable, created)) {
            // The index goes on the side the table has, so the kept table's index is on SOURCE as
            // well.
            DbPosition position = table.presentInSource() ? SOURCE : TARGET;
            IDbIndexProjection index = factory.createDbIndex(SqlIdentifier.name("IX"));
            index.add(column(table, "A"));
            table.addIndex(position, index);
        }

        // With SOURCE as its position, the optimizer clears indexes only on the table that exists
        // in the source alone. Tables that also exist on the target keep their index.
        new RemoveIndexesOptimizer(SOURCE).optimize(space);

        assertTrue(dropped.getIndexes().isEmpty());
        assertEquals(1, keptTable.getIndexes().size());
        assertEquals(1, created.getIndexes().size());
    }
}
