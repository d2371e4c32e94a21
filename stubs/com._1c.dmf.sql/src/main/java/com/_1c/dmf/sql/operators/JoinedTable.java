/* Stand-in for the DMF SQL tree: a join of two table sources. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;

import java.util.Objects;

/**
 * {@code LEFT [INNER|LEFT] JOIN RIGHT ON CONDITION}.
 */
public final class JoinedTable extends TableSource {

    /**
     * The kind of join.
     */
    public enum JoinType {
        INNER,
        LEFT
    }

    private final JoinType joinType;
    private final TableSource leftSource;
    private final TableSource rightSource;
    private final SqlExpression joinCondition;

    public JoinedTable(JoinType joinType, TableSource leftSource, TableSource rightSource,
            SqlExpression joinCondition) {
        this.joinType = Objects.requireNonNull(joinType, "joinType");
        this.leftSource = Objects.requireNonNull(leftSource, "leftSource");
        this.rightSource = Objects.requireNonNull(rightSource, "rightSource");
        this.joinCondition = Objects.requireNonNull(joinCondition, "joinCondition");
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public TableSource getLeftSource() {
        return leftSource;
    }

    public TableSource getRightSource() {
        return rightSource;
    }

    public SqlExpression getJoinCondition() {
        return joinCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JoinedTable that = (JoinedTable) o;
        return joinType == that.joinType && leftSource.equals(that.leftSource)
                && rightSource.equals(that.rightSource) && joinCondition.equals(that.joinCondition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(joinType, leftSource, rightSource, joinCondition);
    }

    @Override
    public String toString() {
        return leftSource + " " + joinType + " JOIN " + rightSource + " ON " + joinCondition;
    }
}
