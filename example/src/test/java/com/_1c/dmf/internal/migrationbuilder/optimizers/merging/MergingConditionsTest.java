/*
 * Checks when MergeOptimizer turns a target table into a merge with its same-named source table,
 * using conditions built per DatabaseType by MergingConditionsFactory or
 * IdenticalMergingConditions. A table counts as merged when it reports presentInSource() after
 * optimizing. The nested Space builds each scenario on its own db space: key columns are marked
 * with "*", transfers are written as "X=Y" or "X=1" strings, and temporary columns and indexes can
 * be added. Scenario functions fill a fresh Space and return the target table, and merges runs one
 * optimize pass over it. Each test pairs scenarios that must merge with scenarios that must not.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.mergingconditions.MergingConditionsFactory;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.JoinedTable;

/** Merging conditions of each database type and the candidates the merge optimizer offers them. */
class MergingConditionsTest {

    private static final SqlType INTEGER = SqlType.type("INTEGER");
    /**
     * Shared across tests because only the spaces hold state; each Space creates its own db space
     * from it.
     */
    private static final DbObjectFactory FACTORY = new DbObjectFactory();

    /** A db space under construction; "A*" declares a primary key column A. */
    private static final class Space {
        final IDbSpace dbSpace = FACTORY.createDbSpace();

        /**
         * For example, "A*" makes a non-nullable INTEGER primary key column named A, and "B" makes
         * a plain column.
         */
        IDbTable table(DbPosition position, String name, String... columns) {
            IDbTable table = dbSpace.addTable(position, FACTORY.createDbTable(SqlIdentifier.name(name), false));
            for (String column : columns) {
                boolean key = column.endsWith("*");
                table.addColumn(position, FACTORY.createDbColumn(SqlIdentifier.name(column.replace("*", "")),
                    new ColumnDefinition(INTEGER, false, key)));
            }
            return table;
        }

        /**
         * A non-nullable, non-key INTEGER temporary column, with no position given.
         */
        IDbColumn temporary(IDbTable table, String name) {
            return table.addTemporaryColumn(
                FACTORY.createDbColumn(SqlIdentifier.name(name), new ColumnDefinition(INTEGER, false, false)));
        }

        /**
         * Columns are looked up at the index's own position, so a source index can only cover
         * source columns.
         */
        void index(IDbTable table, DbPosition position, String name, boolean clustered, String... columns) {
            IDbIndexProjection index = FACTORY.createDbIndex(SqlIdentifier.name(name));
            index.setClustered(clustered);
            for (String column : columns) {
                index.add(table.getColumn(position, SqlIdentifier.name(column)));
            }
            table.addIndex(position, index);
        }

        /** Fills the target from the source: "X=Y" from source column Y, "X=1" with a constant. */
        IDbTransfer fill(IDbTable target, IDbTable source, String... assignments) {
            // The same reference is the row source and the base of column expressions, so the
            // transfer reads the source table alone, with no join or filter.
            DbTableReference reference = new DbTableReference(SOURCE, source);
            return fill(target, reference, reference, assignments);
        }

        /**
         * The reference resolves source column names, while rowSource may be a join that contains
         * it; the two differ only in the join scenarios.
         */
        IDbTransfer fill(IDbTable target, DbTableReference reference, TableSource rowSource, String... assignments) {
            IDbTransfer transfer = dbSpace.addTransfer(target);
            transfer.setSqlRowSource(rowSource);
            for (String assignment : assignments) {
                // For "B=B", sides is [B, B] and target B reads source B through the reference.
                // For "N=1" the digit first character makes the constant 1, so a column name must
                // not start with a digit.
                String[] sides = assignment.split("=");
                set(transfer, target.getColumn(TARGET, SqlIdentifier.name(sides[0])),
                    Character.isDigit(sides[1].charAt(0))
                        ? SqlExpressions.constant(INTEGER, Integer.valueOf(sides[1]))
                        : new DbColumnExpression(reference,
                            reference.getDbTable().getColumn(SOURCE, SqlIdentifier.name(sides[1]))));
            }
            return transfer;
        }

        /**
         * Sets both the source function and the SQL expression so that the conditions see a
         * consistent transfer column.
         */
        static void set(IDbTransfer transfer, IDbColumn column, SqlExpression expression) {
            transfer.addColumn(column, SourceExpressions.sql(expression));
            transfer.setColumnSqlExpression(column, expression);
        }
    }

    /**
     * Creates conditions for the given database type; the rejection test expects an exception here
     * for an unsupported type.
     */
    private static IMergingConditions conditions(DatabaseType type) {
        return new MergingConditionsFactory().create(type);
    }

    /** Builds a fresh space, optimizes it and tells whether the returned target table was merged. */
    private static boolean merges(IMergingConditions conditions, Function<Space, IDbTable> scenario) {
        Space space = new Space();
        IDbTable target = scenario.apply(space);
        new MergeOptimizer(conditions).optimize(space.dbSpace);
        return target.presentInSource();
    }

    private static boolean merges(DatabaseType type, Function<Space, IDbTable> scenario) {
        return merges(conditions(type), scenario);
    }

    /**
     * Both sides match in table name, key column A, column B, and an index IX on A. This is the
     * baseline that every condition set tested with it should merge.
     */
    private static IDbTable same(Space s) {
        IDbTable source = s.table(SOURCE, "T", "A*", "B");
        s.index(source, SOURCE, "IX", false, "A");
        IDbTable target = s.table(TARGET, "T", "A*", "B");
        s.index(target, TARGET, "IX", false, "A");
        s.fill(target, source, "A=A", "B=B");
        return target;
    }

    /**
     * The target adds N, filled from a constant, next to unchanged key A and column B.
     */
    private static IDbTable newColumnFromConstant(Space s) {
        IDbTable target = s.table(TARGET, "T", "A*", "B", "N");
        s.fill(target, s.table(SOURCE, "T", "A*", "B"), "A=A", "B=B", "N=1");
        return target;
    }

    /**
     * The same columns, filled one to one, but the target declares them as B, A while the source
     * has A, B.
     */
    private static IDbTable columnsReordered(Space s) {
        IDbTable target = s.table(TARGET, "T", "B", "A");
        s.fill(target, s.table(SOURCE, "T", "A", "B"), "A=A", "B=B");
        return target;
    }

    /**
     * The only change is the rename of A to A2, which is filled from A.
     */
    private static IDbTable columnRenamed(Space s) {
        IDbTable target = s.table(TARGET, "T", "A2");
        s.fill(target, s.table(SOURCE, "T", "A"), "A2=A");
        return target;
    }

    /**
     * Columns are identical and the index on A differs only in its name, IX1 against IX2.
     */
    private static IDbTable indexRenamed(Space s) {
        IDbTable source = s.table(SOURCE, "T", "A");
        s.index(source, SOURCE, "IX1", false, "A");
        IDbTable target = s.table(TARGET, "T", "A");
        s.index(target, TARGET, "IX2", false, "A");
        s.fill(target, source, "A=A");
        return target;
    }

    /**
     * The permanent columns are unchanged and a temporary TMP is filled with a constant.
     */
    private static IDbTable temporaryColumnFromConstant(Space s) {
        IDbTable target = s.table(TARGET, "T", "A", "B");
        s.temporary(target, "TMP");
        s.fill(target, s.table(SOURCE, "T", "A", "B"), "A=A", "B=B", "TMP=1");
        return target;
    }

    @Test
    void msSqlMergesWhenAnyColumnMergesAndThePrimaryKeysMatch() {
        // Key A matches and A and B come straight from the source, so adding N does not block the
        // merge.
        assertTrue(merges(DatabaseType.MS_SQL_SERVER, MergingConditionsTest::newColumnFromConstant));
        // Y gets only a constant, so no column is taken over from the source and the table cannot
        // merge.
        assertFalse(merges(DatabaseType.MS_SQL_SERVER, s -> {
            IDbTable target = s.table(TARGET, "T", "Y");
            s.fill(target, s.table(SOURCE, "T", "X"), "Y=1");
            return target;
        }));
        // The target's primary key is A plus K against the source's A alone, so the keys differ
        // even though A is copied.
        assertFalse(merges(DatabaseType.MS_SQL_SERVER, s -> {
            IDbTable target = s.table(TARGET, "T", "A*", "K*");
            s.fill(target, s.table(SOURCE, "T", "A*", "B"), "A=A", "K=B");
            return target;
        }));
    }

    @ParameterizedTest
    @EnumSource(value = DatabaseType.class, names = {"POSTGRESQL", "H2"})
    void postgresqlAndH2NeedEveryPermanentTransferColumnMergedInTheSourceOrder(DatabaseType type) {
        // Temporary columns are not checked, and a rename still takes every permanent column from
        // its source column in the same order.
        assertTrue(merges(type, MergingConditionsTest::temporaryColumnFromConstant));
        assertTrue(merges(type, MergingConditionsTest::columnRenamed));
        // N comes from a constant rather than a source column. The reordered table breaks the
        // source order.
        assertFalse(merges(type, MergingConditionsTest::newColumnFromConstant));
        assertFalse(merges(type, MergingConditionsTest::columnsReordered));
    }

    @ParameterizedTest
    @EnumSource(value = DatabaseType.class, names = {"DBENG8", "SQLITE"})
    void fileBasesNeedAllColumnsAndIndexesPairedWithEqualProjections(DatabaseType type) {
        // Column order does not matter here because columns are paired by equal projections, not
        // by position.
        assertTrue(merges(type, MergingConditionsTest::same));
        assertTrue(merges(type, MergingConditionsTest::columnsReordered));
        // A new column, a renamed column or a renamed index leaves some projection without an
        // equal partner.
        assertFalse(merges(type, MergingConditionsTest::newColumnFromConstant));
        assertFalse(merges(type, MergingConditionsTest::columnRenamed));
        assertFalse(merges(type, MergingConditionsTest::indexRenamed));
    }

    @Test
    void msSqlPairsClusteredIndexesEvenOverOtherColumns() {
        // The source's clustered index CI covers A, while the target's CI covers B.
        Function<Space, IDbTable> clusteredMoved = s -> {
            IDbTable source = s.table(SOURCE, "T", "A", "B");
            s.index(source, SOURCE, "CI", true, "A");
            IDbTable target = s.table(TARGET, "T", "A", "B");
            s.index(target, TARGET, "CI", true, "B");
            s.fill(target, source, "A=A", "B=B");
            return target;
        };
        Space msSql = new Space();
        IDbTable msSqlTable = clusteredMoved.apply(msSql);
        new MergeOptimizer(conditions(DatabaseType.MS_SQL_SERVER)).optimize(msSql.dbSpace);
        Space postgresql = new Space();
        IDbTable postgresqlTable = clusteredMoved.apply(postgresql);
        new MergeOptimizer(conditions(DatabaseType.POSTGRESQL)).optimize(postgresql.dbSpace);

        // MS SQL pairs the two clustered indexes despite their different columns, so one index,
        // taken from the source, is left.
        assertEquals(1, msSqlTable.getIndexes().size());
        assertTrue(msSqlTable.getIndexes().get(0).presentInSource());
        // PostgreSQL merges the table but keeps both indexes, because it pairs no clustered
        // indexes over different columns.
        assertTrue(postgresqlTable.presentInSource());
        assertEquals(2, postgresqlTable.getIndexes().size());
    }

    @Test
    void unsupportedDatabaseTypeIsRejected() {
        // The exception comes from the factory's create call, before any optimizer runs.
        assertThrows(MigrationBuilderException.class, () -> conditions(DatabaseType.IBM_DB2));
    }

    @Test
    void identicalConditionsNeedEqualNamesAndSkipTemporaryColumnsReadFromTheSourceTable() {
        // Identical conditions require equal names for columns and indexes, so renames of either
        // block the merge.
        IMergingConditions identical = new IdenticalMergingConditions();
        assertTrue(merges(identical, MergingConditionsTest::same));
        assertTrue(merges(identical, MergingConditionsTest::temporaryColumnFromConstant));
        assertFalse(merges(identical, MergingConditionsTest::columnRenamed));
        assertFalse(merges(identical, MergingConditionsTest::indexRenamed));
        // The temporary column is read from O, which is only joined in, so this table must not
        // merge even though A is copied.
        assertFalse(merges(identical, s -> {
            IDbTable source = s.table(SOURCE, "T", "A");
            IDbTable other = s.table(SOURCE, "O", "X");
            IDbTable target = s.table(TARGET, "T", "A");
            IDbColumn temporary = s.temporary(target, "TMP");
            DbTableReference reference = new DbTableReference(SOURCE, source);
            DbTableReference otherReference = new DbTableReference(SOURCE, other);
            IDbColumn x = other.getColumn(SOURCE, SqlIdentifier.name("X"));
            IDbTransfer transfer = s.fill(target, reference, new JoinedTable(JoinedTable.JoinType.LEFT, reference,
                otherReference, SqlExpressions.eq(new DbColumnExpression(otherReference, x),
                    SqlExpressions.constant(INTEGER, 1))), "A=A");
            Space.set(transfer, temporary, new DbColumnExpression(otherReference, x));
            return target;
        }));
    }

    @Test
    void identicalConditionsMergeTableGroupsOnlyAsAWhole() {
        // Runs all four combinations, with and without table groups, and with and without a
        // renamed column in the second table.
        for (boolean grouped : new boolean[] {false, true}) {
            for (boolean secondRenamed : new boolean[] {false, true}) {
                Space s = new Space();
                IDbTable first = s.table(SOURCE, "T1", "A");
                IDbTable second = s.table(SOURCE, "T2", "A");
                IDbTable firstTarget = s.table(TARGET, "T1", "A");
                IDbTable secondTarget = s.table(TARGET, "T2", secondRenamed ? "A2" : "A");
                s.fill(firstTarget, first, "A=A");
                s.fill(secondTarget, second, (secondRenamed ? "A2" : "A") + "=A");
                if (grouped) {
                    // Groups are declared on both sides so that T1 and T2 form one unit in source
                    // and target.
                    s.dbSpace.addTableGroup(SOURCE, List.of(first, second));
                    s.dbSpace.addTableGroup(TARGET, List.of(firstTarget, secondTarget));
                }
                new MergeOptimizer(new IdenticalMergingConditions()).optimize(s.dbSpace);

                String scenario = "grouped=" + grouped + ", renamed=" + secondRenamed;
                // For example, grouped with the second renamed gives false for both tables: T1
                // alone would merge, but its group partner cannot. Ungrouped, T1 still merges.
                assertEquals(!grouped || !secondRenamed, firstTarget.presentInSource(), scenario);
                assertEquals(!secondRenamed, secondTarget.presentInSource(), scenario);
            }
        }
    }

    @Test
    void mergeOptimizerTakesOnlyASingleUnfilteredTransferFromTheSameNamedSourceTable() {
        DatabaseType msSql = DatabaseType.MS_SQL_SERVER;
        // The target is named U and the source T, so no source table has the target's name.
        assertFalse(merges(msSql, s -> {
            IDbTable target = s.table(TARGET, "U", "A");
            s.fill(target, s.table(SOURCE, "T", "A"), "A=A");
            return target;
        }));
        assertFalse(merges(msSql, s -> {
            IDbTable target = s.table(TARGET, "T", "A");
            // Even a filter that is always true, 1 = 1, blocks the merge; only its presence
            // counts.
            s.fill(target, s.table(SOURCE, "T", "A"), "A=A").setFilter(SourceExpressions.booleanSql(
                SqlExpressions.eq(SqlExpressions.constant(INTEGER, 1), SqlExpressions.constant(INTEGER, 1))));
            return target;
        }));
        // Two transfers fill the same target, so there is no single transfer to take over.
        assertFalse(merges(msSql, s -> {
            IDbTable source = s.table(SOURCE, "T", "A");
            IDbTable target = s.table(TARGET, "T", "A");
            s.fill(target, source, "A=A");
            s.fill(target, source, "A=A");
            return target;
        }));
        // Each join type is tried with the source table on the left; only a LEFT join may merge,
        // because it keeps every source row.
        for (JoinedTable.JoinType join : JoinedTable.JoinType.values()) {
            assertEquals(join == JoinedTable.JoinType.LEFT, merges(msSql, s -> {
                IDbTable target = s.table(TARGET, "T", "A");
                DbTableReference reference = new DbTableReference(SOURCE, s.table(SOURCE, "T", "A"));
                DbTableReference other = new DbTableReference(SOURCE, s.table(SOURCE, "O", "A"));
                s.fill(target, reference, new JoinedTable(join, reference, other,
                    SqlExpressions.eq(SqlExpressions.constant(INTEGER, 1), SqlExpressions.constant(INTEGER, 1))),
                    "A=A");
                return target;
            }), join.toString());
        }
    }
}
