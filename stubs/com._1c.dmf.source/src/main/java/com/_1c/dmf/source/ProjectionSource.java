/* Stand-in for the DMF Source tree: a named source of computed columns over another source. */
package com._1c.dmf.source;

import java.util.Objects;

/**
 * A source named {@code name} whose rows are the columns computed over each row of {@code source}.
 */
public final class ProjectionSource extends Source {

    private final SourceIdentifier name;
    private final Source source;
    private final OrderedColumns columns;

    ProjectionSource(SourceIdentifier name, Source source, OrderedColumns columns) {
        this.name = Objects.requireNonNull(name, "name");
        this.source = Objects.requireNonNull(source, "source");
        this.columns = Objects.requireNonNull(columns, "columns");
    }

    public SourceIdentifier getName() {
        return name;
    }

    public Source getSource() {
        return source;
    }

    public OrderedColumns getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProjectionSource that = (ProjectionSource) o;
        return name.equals(that.name) && source.equals(that.source) && columns.equals(that.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, source, columns);
    }

    @Override
    public String toString() {
        return name + " = project(" + source + "; " + columns + ")";
    }
}
