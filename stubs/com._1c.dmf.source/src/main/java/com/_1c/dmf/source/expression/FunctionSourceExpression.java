/* Stand-in for the DMF Source tree: a function that only the server computes. */
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@code NAME(arguments)}, evaluated by the server, not by SQL.
 */
public final class FunctionSourceExpression extends SourceExpression {

    private final String name;
    private final List<SourceExpression> arguments;

    FunctionSourceExpression(String name, List<SourceExpression> arguments) {
        this.name = Objects.requireNonNull(name, "name");
        this.arguments = List.copyOf(arguments);
    }

    public String getName() {
        return name;
    }

    public List<SourceExpression> getArguments() {
        return arguments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FunctionSourceExpression that = (FunctionSourceExpression) o;
        return name.equals(that.name) && arguments.equals(that.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, arguments);
    }

    @Override
    public String toString() {
        return name + "(" + arguments.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }
}
