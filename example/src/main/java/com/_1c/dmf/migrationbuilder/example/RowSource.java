package com._1c.dmf.migrationbuilder.example;

/**
 * Where the rows of a migration or a control come from.
 */
public sealed interface RowSource {

    /**
     * The rows of an entity in the source data.
     */
    record EntityRows(Entity entity) implements RowSource {
    }

    /**
     * The rows of an entity in the target data, once they are transferred.
     */
    record TargetRows(Entity entity) implements RowSource {
    }

    /**
     * A named sub-query over another row source, kept in a temporary table.
     */
    record TemporaryRows(String name, RowSource base) implements RowSource {
    }
}
