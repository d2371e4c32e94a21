package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.model.BaseCompatibilityMode;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;

/**
 * The host's compatibility modes: they decide how attribute values are stored. V1 keeps strings in
 * fixed-length columns, V2 in variable-length ones.
 */
public enum CompatibilityMode implements BaseCompatibilityMode {
    V1, V2;

    /**
     * The definition of the ID service column, the same in every mode.
     */
    public static final ColumnDefinition ID_DEFINITION = new ColumnDefinition(SqlType.type("INTEGER"), false, false);

    public ColumnDefinition definition(Attribute attribute) {
        return new ColumnDefinition(sqlType(attribute), attribute.nullable(), false);
    }

    private SqlType sqlType(Attribute attribute) {
        switch (attribute.kind()) {
            case NUMBER:
                return SqlType.type("INTEGER");
            case BOOLEAN:
                return SqlType.type("BOOLEAN");
            default:
                return SqlType.type(this == V1 ? "CHARACTER" : "CHARACTER VARYING", attribute.length());
        }
    }
}
