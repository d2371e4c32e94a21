/* Stand-in for the data migration framework's migration model: titles of a control's result. */
package com._1c.dmf.model.migration;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps the result column names of a control to the titles shown to the user.
 */
public final class ResultMapping {
    private final ImmutableMap<String, String> columnTitles;

    private ResultMapping(Map<String, String> columnTitles) {
        this.columnTitles = ImmutableMap.copyOf(columnTitles);
    }

    /**
     * @param columnTitles title of each result column (no null keys or values)
     * @return the mapping
     */
    public static ResultMapping resultMapping(Map<String, String> columnTitles) {
        return new ResultMapping(columnTitles);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj
                || obj != null && obj.getClass() == getClass() && columnTitles.equals(((ResultMapping) obj).columnTitles);
    }

    @Override
    public int hashCode() {
        return columnTitles.hashCode();
    }

    @Override
    public String toString() {
        List<String> texts = new ArrayList<>();
        columnTitles.forEach((column, title) -> texts.add(column + " -> '" + title + "'"));
        return "{" + String.join(", ", texts) + "}";
    }
}
