/* Stand-in for the DMF Source tree: the named, ordered columns of a projection. */
package com._1c.dmf.source;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Column names with their expressions, position by position.
 */
public final class OrderedColumns {

    private final List<SourceIdentifier> names;
    private final List<SourceExpression> expressions;

    OrderedColumns(List<SourceIdentifier> names, List<SourceExpression> expressions) {
        this.names = List.copyOf(names);
        this.expressions = List.copyOf(expressions);
        if (this.names.size() != this.expressions.size()) {
            throw new IllegalArgumentException(
                    names.size() + " column names given for " + expressions.size() + " expressions");
        }
    }

    public List<SourceIdentifier> getNames() {
        return names;
    }

    public List<SourceExpression> getExpressions() {
        return expressions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrderedColumns that = (OrderedColumns) o;
        return names.equals(that.names) && expressions.equals(that.expressions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(names, expressions);
    }

    @Override
    public String toString() {
        return IntStream.range(0, names.size())
                .mapToObj(i -> names.get(i) + " := " + expressions.get(i))
                .collect(Collectors.joining(", "));
    }
}
