/* Stand-in for the DMF Source tree: a column of a named source. */
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;

import java.util.Objects;

/**
 * A column reference {@code SOURCE.COLUMN}.
 */
public final class ColumnSourceExpression extends SourceExpression {

    private final SourceIdentifier source;
    private final SourceIdentifier column;

    ColumnSourceExpression(SourceIdentifier source, SourceIdentifier column) {
        this.source = Objects.requireNonNull(source, "source");
        this.column = Objects.requireNonNull(column, "column");
    }

    public SourceIdentifier getSource() {
        return source;
    }

    public SourceIdentifier getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ColumnSourceExpression that = (ColumnSourceExpression) o;
        return source.equals(that.source) && column.equals(that.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, column);
    }

    @Override
    public String toString() {
        return source + "." + column;
    }
}
