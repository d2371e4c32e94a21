/*
 * Tests the merging map and the db space's table operations. A merging map pairs each object with
 * one partner and answers lookups in both directions. A merge joins a source table into the target
 * table filled by a transfer: the source table leaves the space, its indexes and every reference
 * to it move to the target table, and the transfer turns into an update of what is left. Table
 * groups are checked for overlaps and for following a merged table. Each test builds its tables on
 * a fresh space.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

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

import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;

import java8.util.stream.RefStreams;

/** Rules of the merging map and of merging and grouping tables in a db space. */
class DbSpaceRulesTest {

    /**
     * The not-null definition is the helper's default; the nullable one is used for column M,
     * which should get no default after a merge.
     */
    private static final SqlType INTEGER = SqlType.type("INTEGER");
    private static final ColumnDefinition NOT_NULL = new ColumnDefinition(INTEGER, false, false);
    private static final ColumnDefinition NULLABLE = new ColumnDefinition(INTEGER, true, false);

    private final IDbObjectFactory factory = new DbObjectFactory();
    private final IDbSpace space = factory.createDbSpace();

    private IDbTable table(DbPosition position, String name, String... columns) {
        IDbTable table = space.addTable(position, factory.createDbTable(SqlIdentifier.name(name), false));
        for (String column : columns) {
            table.addColumn(position, factory.createDbColumn(SqlIdentifier.name(column), NOT_NULL));
        }
        return table;
    }

    /**
     * Looks a column up by side and name, because a table can hold columns on the source side, the
     * target side or both.
     */
    private static IDbColumn column(IDbTable table, DbPosition position, String name) {
        return table.getColumn(position, SqlIdentifier.name(name));
    }

    /**
     * Registers the column in the transfer both as a source expression and as an SQL expression;
     * the merge test later reads the SQL form back.
     */
    private static void fill(IDbTransfer transfer, IDbColumn column, SqlExpression expression) {
        transfer.addColumn(column, SourceExpressions.sql(expression));
        transfer.setColumnSqlExpression(column, expression);
    }

    /**
     * Builds a merging map through its collector; with no pairs it gives an empty map.
     */
    @SafeVarargs
    private static <T> MergingMap<T, MergePair<T>> map(MergePair<T>... pairs) {
        return RefStreams.of(pairs).collect(MergingMap.<T, MergePair<T>>toMergingMap());
    }

    /**
     * Merges one source table: the column pairs, an empty third map, the reference to the source
     * table and the filling transfer go into one table pair, which is merged into the space alone.
     */
    private void merge(IDbTable source, IDbTransfer transfer, DbTableReference reference,
            MergingMap<IDbColumn, MergePair<IDbColumn>> columns) {
        TableMergePair pair = new TableMergePair(source, columns, map(), reference, transfer);
        space.merge(RefStreams.of(pair).collect(MergingMap.<IDbTable, TableMergePair>toMergingMap()));
    }

    @Test
    void mergingMapFindsPartnersBothWaysAndComparesCollectionsInOrderOrInAnyOrder() {
        IDbTable source = table(SOURCE, "T", "A", "B", "C");
        IDbTable target = table(TARGET, "T", "A", "B", "C");
        IDbColumn a = column(source, SOURCE, "A");
        IDbColumn b = column(source, SOURCE, "B");
        IDbColumn c = column(source, SOURCE, "C");
        IDbColumn a2 = column(target, TARGET, "A");
        IDbColumn b2 = column(target, TARGET, "B");
        IDbColumn c2 = column(target, TARGET, "C");
        // Only A and B are paired; C and C2 are left out on purpose.
        MergingMap<IDbColumn, MergePair<IDbColumn>> map = map(new MergePair<>(a, a2), new MergePair<>(b, b2));

        assertSame(a2, map.mergedWith(a));
        assertSame(a, map.mergedWith(a2));
        assertNull(map.mergedWith(c));
        assertTrue(map.canBeMerged(b) && map.canBeMerged(b2));
        assertFalse(map.canBeMerged(c2));

        // Order-sensitive comparison needs the same length and a pair at every position, so [B, A]
        // against [A2, B2] fails.
        assertTrue(map.areCollectionsMerged(List.of(a, b), List.of(a2, b2)));
        assertFalse(map.areCollectionsMerged(List.of(b, a), List.of(a2, b2)));
        assertFalse(map.areCollectionsMerged(List.of(a), List.of(a2, b2)));
        assertTrue(map.areCollectionsMergedInAnyOrder(List.of(b, a), List.of(a2, b2)));
        // C has no partner, so even the order-free comparison fails, and so does a length
        // mismatch.
        assertFalse(map.areCollectionsMergedInAnyOrder(List.of(a, c), List.of(a2, c2)));
        assertFalse(map.areCollectionsMergedInAnyOrder(List.of(a, b, c), List.of(a2, b2)));
    }

    @Test
    void mergingMapRejectsAnObjectInTwoPairs() {
        IDbTable source = table(SOURCE, "T", "A", "B");
        IDbTable target = table(TARGET, "T", "A", "B");
        IDbColumn a = column(source, SOURCE, "A");
        IDbColumn b = column(source, SOURCE, "B");
        IDbColumn a2 = column(target, TARGET, "A");
        IDbColumn b2 = column(target, TARGET, "B");

        // A repeated source object throws IllegalStateException, while a repeated partner throws
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> map(new MergePair<>(a, a2), new MergePair<>(a, b2)));
        assertThrows(IllegalArgumentException.class, () -> map(new MergePair<>(a, a2), new MergePair<>(b, a2)));
    }

    @Test
    void mergeJoinsTablesRepointsSqlDefaultsNewNotNullColumnsAndTurnsTheTransferIntoAnUpdate() {
        IDbTable source = table(SOURCE, "T", "A");
        IDbColumn a = column(source, SOURCE, "A");
        IDbIndexProjection oldIndex = factory.createDbIndex(SqlIdentifier.name("IX"));
        oldIndex.add(a);
        IDbIndex sourceIndex = source.addIndex(SOURCE, oldIndex);
        // The target adds a not-null N, filled with 1, and a nullable M, filled by nothing.
        IDbTable target = table(TARGET, "T", "A", "N");
        IDbColumn a2 = column(target, TARGET, "A");
        IDbColumn added = column(target, TARGET, "N");
        IDbColumn nullable = target.addColumn(TARGET, factory.createDbColumn(SqlIdentifier.name("M"), NULLABLE));
        DbTableReference reference = new DbTableReference(SOURCE, source);
        IDbTransfer transfer = space.addTransfer(target);
        transfer.setSqlRowSource(reference);
        fill(transfer, a2, new DbColumnExpression(reference, a));
        fill(transfer, added, SqlExpressions.constant(INTEGER, 1));
        // A second transfer reads A through its own reference; after the merge it must point at
        // the target table.
        IDbTable reader = table(TARGET, "R", "X");
        IDbColumn x = column(reader, TARGET, "X");
        DbTableReference readerReference = new DbTableReference(SOURCE, source);
        IDbTransfer read = space.addTransfer(reader);
        read.setSqlRowSource(readerReference);
        fill(read, x, new DbColumnExpression(readerReference, a));

        // Merging A with A2 makes the copy of A into A2 an identity, leaving only N to fill.
        merge(source, transfer, reference, map(new MergePair<>(a, a2)));

        assertFalse(space.getTables().contains(source));
        // The merged table answers source-side lookups under the old name T.
        assertSame(target, space.getTable(SOURCE, SqlIdentifier.name("T")));
        assertTrue(target.presentInSource() && a2.presentInSource());
        assertEquals(List.of(a2, added, nullable), target.getColumns());
        // The source index moves to the target table and now covers A2 in place of A.
        assertEquals(List.of(sourceIndex), target.getIndexes());
        assertEquals(List.of(a2), sourceIndex.onSource().getColumns());

        DbColumnExpression readColumn = (DbColumnExpression) read.getColumnExpression(x);
        assertSame(target, readColumn.getTableReference().getDbTable());
        assertSame(a2, readColumn.getDbColumn());
        assertSame(target, ((DbTableReference) read.getSqlRowSource()).getDbTable());

        // The new not-null column gets a NULL constant of its type as its default, while the
        // nullable M gets no default.
        assertEquals(SqlExpressions.constant(INTEGER, null), added.onTarget().getColumnDefinition().getDefaultExpression());
        assertNull(nullable.onTarget().getColumnDefinition().getDefaultExpression());

        // What is left of the transfer is an update of the target table that fills only N.
        assertTrue(transfer.isIntraTable());
        assertSame(target, transfer.getUpdateTableReference().getDbTable());
        assertEquals(Set.of(added), transfer.getColumns());
    }

    /**
     * A source table that a transfer of its own fills cannot be merged, and the merge throws.
     */
    @Test
    void tableFilledByItsOwnTransferIsNotMerged() {
        IDbTable source = table(SOURCE, "T", "A");
        IDbTable target = table(TARGET, "T", "A");
        space.addTransfer(source);
        IDbTransfer transfer = space.addTransfer(target);

        assertThrows(MigrationBuilderException.class,
            () -> merge(source, transfer, new DbTableReference(SOURCE, source), map()));
    }

    @Test
    void groupsHoldATableOnceAndFollowAMerge() {
        IDbTable first = table(SOURCE, "S1");
        IDbTable second = table(SOURCE, "S2");
        IDbTable third = table(SOURCE, "S3");
        IDbTable fourth = table(SOURCE, "S4");
        IDbTable target = table(TARGET, "S1");

        // The group of three takes in the earlier group holding only third, so third is still
        // listed once.
        space.addTableGroup(SOURCE, List.of(third));
        space.addTableGroup(SOURCE, List.of(first, second, third));
        assertEquals(List.of(first, second, third), List.copyOf(space.getTableGroup(SOURCE, second)));
        // A table in no group is reported as a group of itself.
        assertEquals(List.of(fourth), List.copyOf(space.getTableGroup(SOURCE, fourth)));
        // A group that only partly overlaps an existing one fails, and so does a target group that
        // holds the source-only fourth.
        assertThrows(MigrationBuilderException.class, () -> space.addTableGroup(SOURCE, List.of(fourth, second)));
        assertThrows(MigrationBuilderException.class, () -> space.addTableGroup(TARGET, List.of(target, fourth)));

        // After first is merged into target, the group lists target in first's place and can be
        // found through either member.
        merge(first, space.addTransfer(target), new DbTableReference(SOURCE, first), map());

        assertEquals(List.of(target, second, third), List.copyOf(space.getTableGroup(SOURCE, target)));
        assertEquals(List.of(target, second, third), List.copyOf(space.getTableGroup(SOURCE, second)));
    }
}
