/*
 * Stand-in for the data migration framework's SQL tree: identifiers, types, expressions, table
 * sources and operators, all immutable values.
 */
module com._1c.dmf.sql {
    requires transitive com.e1c.annotations;

    exports com._1c.dmf.sql;
    exports com._1c.dmf.sql.expressions;
    exports com._1c.dmf.sql.operators;
}
